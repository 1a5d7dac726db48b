/*
 * Resolves the stored zzcl holder to a zzal entry in the zzan registry and, when one exists, sends
 * it in a zzar with a task-bound zzbyz callback through the zzbve client's zzbwp interface;
 * otherwise it completes the task with false at once.
 */
package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zzcl;
import com.google.android.gms.common.api.internal.zzcn;
import com.google.android.gms.common.api.internal.zzdp;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.zzal;
import com.google.android.gms.fitness.request.zzan;
import com.google.android.gms.fitness.request.zzar;
import com.google.android.gms.internal.zzbve;
import com.google.android.gms.internal.zzbwp;
import com.google.android.gms.internal.zzbyz;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzp extends zzdp<zzbve, OnDataPointListener> {
  private zzcl zzgmr;
  
  zzp(SensorsClient sensorsClient, zzcn listenerKey, zzcl listenerHolder) {
    super(listenerKey);
    this.zzgmr = listenerHolder;
  }
  
  protected final void zzc(Api.zzb client, TaskCompletionSource source) throws RemoteException {
    zzbve fitnessClient = (zzbve)client;
    // The holder is the lookup key; a null result means nothing is registered for it.
    zzal registeredListener = zzan.zzaqk().zzd(this.zzgmr);
    if (registeredListener == null) {
      source.setResult(Boolean.valueOf(false));
      return;
    } 
    // The middle zzar argument is null; the task is completed through this wrapper when the remote
    // call answers.
    zzbyz resultCallback = zzbyz.zzb(source);
    ((zzbwp)fitnessClient.zzakc()).zza(new zzar(registeredListener, null, resultCallback));
  }
}
