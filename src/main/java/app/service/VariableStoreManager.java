/*
 * Routes variable records to one of two DAOs by runtime type: GlobalVariateStore objects go to the
 * global store and ServiceVariateStore objects to the service store. A ServiceVariate of any other
 * type is ignored by every method that switches on type. Use records live in a third DAO, where
 * they are upserted in bulk or read and deleted by name and type. Service-variable lookups pass
 * the fixed values 7 and 10 as the third DAO argument to choose which stored record is read.
 */
package app.service;

import android.content.Context;

import com.velsatro.db.model.GlobalVariateStore;
import com.velsatro.db.model.GlobalVariateUse;
import com.velsatro.db.model.ServiceVariate;
import com.velsatro.db.model.ServiceVariateStore;

import java.util.List;

import exception.DbException;
import app.db.dao.GlobalVariateUseDao;
import app.db.dao.ProcessGlobalVariateDao;
import app.db.dao.ServiceVariateDao;

public class VariableStoreManager {
    public Context context;

    public GlobalVariateUseDao useStore;
    public ProcessGlobalVariateDao globalStore;
    public ServiceVariateDao serviceStore;

    public VariableStoreManager(Context context) {
        this.context = context.getApplicationContext();
        this.serviceStore = new ServiceVariateDao(this.context);
        this.globalStore = new ProcessGlobalVariateDao(this.context);
        this.useStore = new GlobalVariateUseDao(this.context);
    }

    /**
     * Each use is upserted separately, so one failure skips only that record; a null list does
     * nothing.
     */
    public void updateUses(List<GlobalVariateUse> uses) {
        if (uses != null) {
            for (GlobalVariateUse su : uses) {
                try {
                    useStore.upsertUse(su);
                } catch (Exception ignore) {}
            }
        }
    }

    public void storeVariate(int processId, String variateName, ServiceVariate sv) throws DbException {
        // The runtime type decides the target, and a type matching neither branch does nothing.
        // DbException from the DAOs propagates to the caller.
        if (sv instanceof GlobalVariateStore) {
            GlobalVariateStore gs = (GlobalVariateStore) sv;
            // An existing record is updated and a new one inserted, and then updateStore is called
            // once more with the same arguments.
            if (hasGlobalVariate(variateName, processId)) {
                globalStore.updateStore(variateName, processId, gs);
            } else {
                globalStore.insertStore(gs);
            }
            globalStore.updateStore(variateName, processId, gs);
        } else if (sv instanceof ServiceVariateStore) {
            ServiceVariateStore servs = (ServiceVariateStore) sv;
            // Service variables are saved once, with no existence check.
            serviceStore.save(servs);
        }
    }

    /**
     * Inserts or saves directly, with no existence check.
     */
    public void addVariate(ServiceVariate variate) throws DbException {
        if (variate instanceof GlobalVariateStore) {
            globalStore.insertStore((GlobalVariateStore) variate);
        } else if (variate instanceof ServiceVariateStore) {
            serviceStore.save((ServiceVariateStore) variate);
        }
    }

    public void updateUseValue(int variateType, String variateName) {
        // Deletes the use record matching this type and name through the use DAO.
        useStore.deleteByServiceTypeAndId(variateType, variateName);
    }

    /**
     * Removes the matching stored record. A global record is matched by name and type, and a
     * service record by name, type, service type and service id.
     */
    public void updateValue(ServiceVariate variate) {
        if (variate instanceof GlobalVariateStore) {
            GlobalVariateStore gs = (GlobalVariateStore) variate;
            globalStore.deleteByNameAndType(gs.getName(), gs.getVariateType());
        } else if (variate instanceof ServiceVariateStore) {
            ServiceVariateStore servs = (ServiceVariateStore) variate;
            serviceStore.delete(servs.getName(), servs.getVariateType(), servs.getServiceType(), servs.getServiceId());
        }
    }

    public ServiceVariateStore findPrimaryServiceVariate(int serviceType, String serviceId, long variate_id) {
        // The numeric id is passed as its decimal string, so 42 becomes "42".
        // findSecondaryServiceVariate does the same with 10 in place of 7.
        String variate_uid = "" + variate_id;
        return serviceStore.find(serviceId, serviceType, 7, variate_uid);
    }

    public GlobalVariateStore getGlobalVariate(String variateName, int variateType) {
        return globalStore.findByNameAndType(variateName, variateType);
    }

    public List<GlobalVariateStore> getAllGlobalVariates() {
        return globalStore.findAll();
    }

    public GlobalVariateUse getUse(int variateType, String variateName) {
        // Any DAO failure gives null, the same as a missing record.
        try {
            return useStore.findByNameAndType(variateName, variateType);
        } catch (Exception e) {
            return null;
        }
    }

    public ServiceVariateStore findSecondaryServiceVariate(int serviceType, String serviceId, long variate_id) {
        String variate_uid = "" + variate_id;
        return serviceStore.find(serviceId, serviceType, 10, variate_uid);
    }

    /**
     * Service variables match on name, type and the owning service's type and id; a variable of
     * any other type reports false.
     */
    public boolean existsVariate(ServiceVariate variate) {
        if (variate instanceof GlobalVariateStore) {
            return globalStore.existsByNameAndType(variate.getName(), variate.getVariateType());
        } else if (variate instanceof ServiceVariateStore) {
            ServiceVariateStore ss = (ServiceVariateStore) variate;
            return serviceStore.exists(variate.getName(), variate.getVariateType(), ss.service_type, ss.service_id);
        }
        return false;
    }

    public boolean hasGlobalVariate(String variateName, int variateType) {
        return globalStore.existsByNameAndType(variateName, variateType);
    }


    /**
     * Uses the same type routing as storeVariate, but calls updateStore on the global store
     * directly, with no existence check or insert.
     */
    public void updateStore(int processId, String variate, ServiceVariate sv) throws DbException {
        if (sv instanceof GlobalVariateStore) {
            GlobalVariateStore gs = (GlobalVariateStore) sv;
            globalStore.updateStore(variate, processId, gs);
        } else if (sv instanceof ServiceVariateStore) {
            serviceStore.save((ServiceVariateStore) sv);
        }
    }
}
