/*
 * Replaces the stored tones with the server's list, keeping each known tone's local resource id.
 * downloadData wraps syncAllTonos and turns any exception into false. syncAllTonos fetches,
 * matches by id through binary search, then clears and refills the table.
 */
package com.fendenix.tonosnotificaciones.webservices;

import android.content.Context;

import com.fendenix.tonosnotificaciones.Database.TonosDao;
import com.fendenix.tonosnotificaciones.Model.Tono;
import com.fendenix.tonosnotificaciones.webservices.pojos.GetTonosResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit.RetrofitError;

public class SyncUtil {

    private ApiClient api;
    private Context mContext;

    public SyncUtil(Context context){
        this.api = new ApiClient();
        this.mContext = context;
    }

    public boolean downloadData() throws RetrofitError {
        try {
            return syncAllTonos();
        } catch(RetrofitError re){
            return false;
        } catch (Exception e){
            return false;
        }
    }

    public boolean syncAllTonos(){
        TonosDao tonosDao = TonosDao.getInstance(mContext);
        GetTonosResponse tonosRsp = api.getTonosResponse();
        // A failed reply leaves the stored tones as they are.
        if (!tonosRsp.isSuccess()) {
            return false;
        }
        ArrayList<Tono> allTono = tonosRsp.getTonos();
        ArrayList<Tono> tonos = tonosDao.getAll();

        // keep the resource ids of tones already stored locally
        Collections.sort(tonos, sTonoComparator);
        for(Tono nt: allTono){
            // Example: stored ids [3,7,9]; server tone 7 gives index 1 and takes stored tone 7's
            // resource id, while tone 5 gives a negative index and keeps its own.
            int index = Collections.binarySearch(tonos, nt, sTonoComparator);
            if(index >= 0){
                Tono old = tonos.get(index);
                nt.setResourceId(old.getResourceId());
            }
        }
        // Stored tones missing from the server list are dropped here.
        tonosDao.delAll();
        tonosDao.bulkInsert(allTono);

        return tonosRsp.isSuccess();
    }

    //sort by id
    private static final Comparator<Tono> sTonoComparator = new Comparator<Tono>() {

        @Override
        public int compare(Tono lhs, Tono rhs) {
            if(lhs.getId() < rhs.getId()) return -1;
            if(lhs.getId() == rhs.getId()) return 0;
            return 1;
        }
    };
}
