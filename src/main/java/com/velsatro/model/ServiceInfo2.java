package com.velsatro.model;

import android.os.Bundle;
import android.util.ArraySet;

import java.util.HashSet;
import java.util.Set;

/**
 * Describes a service by id, name and type, with a set of package names, a set of aliases and an
 * extras Bundle; the chained setters return this.
 */
public class ServiceInfo2 {
    private String serviceId;
    private String serviceName;
    private int serviceType;
    private Set<String> packageNameSet;
    private Set<String> alias = new HashSet<>();
    private Bundle extras;

    public void addAlias(String alias) {
        this.alias.add(alias);
    }

    /**
     * Null names are ignored, and the ArraySet is created on first use, so getPackageNames returns
     * null until a non-null name is added.
     */
    public ServiceInfo2 addPackageName(String packageName) {
        if (packageName == null) {
            return this;
        }
        if (this.packageNameSet == null) {
            this.packageNameSet = new ArraySet<>();
        }
        this.packageNameSet.add(packageName);
        return this;
    }

    public Set<String> getAlias() {
        return alias;
    }

    /**
     * Creates the Bundle lazily, so callers always get a non-null one they can write into.
     */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    public Set<String> getPackageNames() {
        return packageNameSet;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getServiceType() {
        return serviceType;
    }

    public ServiceInfo2 setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    /**
     * Also adds the name to the aliases, so after setServiceName("a") and then setServiceName("b")
     * the alias set holds both.
     */
    public ServiceInfo2 setServiceName(String serviceName) {
        this.serviceName = serviceName;
        this.addAlias(serviceName);
        return this;
    }

    public ServiceInfo2 setServiceType(int serviceType) {
        this.serviceType = serviceType;
        return this;
    }

}
