/*
 * Resolves the stored zzcl holder to an entry in the request.zzd registry and, when one exists,
 * sends it with a task-bound zzbyz callback through the zzbub client's zzbwf interface; otherwise
 * it completes the task with false at once.
 */
package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zzcl;
import com.google.android.gms.common.api.internal.zzcn;
import com.google.android.gms.common.api.internal.zzdp;
import com.google.android.gms.fitness.request.BleScanCallback;
import com.google.android.gms.fitness.request.zzbh;
import com.google.android.gms.internal.zzbub;
import com.google.android.gms.internal.zzbwf;
import com.google.android.gms.internal.zzbyz;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzd extends zzdp<zzbub, BleScanCallback> {
  /**
   * Lookup key for the registry in zzc.
   */
  private zzcl zzgmr;
  
  zzd(BleClient bleClient, zzcn listenerKey, zzcl listenerHolder) {
    super(listenerKey);
    this.zzgmr = listenerHolder;
  }
  
  protected final void zzc(Api.zzb client, TaskCompletionSource source) throws RemoteException {
    zzbub fitnessClient = (zzbub)client;
    com.google.android.gms.fitness.request.zza registeredCallback = com.google.android.gms.fitness.request.zzd.zzaqi().zzb(this.zzgmr);
    // Nothing is registered for this holder, so no remote call is made.
    if (registeredCallback == null) {
      source.setResult(Boolean.valueOf(false));
      return;
    } 
    // The task completes when the remote side answers through this wrapper.
    zzbyz resultCallback = zzbyz.zzb(source);
    ((zzbwf)fitnessClient.zzakc()).zza(new zzbh(registeredCallback, resultCallback));
  }
}
