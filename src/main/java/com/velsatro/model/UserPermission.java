/*
 * Serializable holder of a user id and of whether that user may add or edit, with a getter and a
 * setter for each field.
 */
package com.velsatro.model;

import java.io.Serializable;

public class UserPermission implements Serializable {
    // 用户id
    private String userId;

    private boolean canAddOrEdit;

    public String getUserId() {
        return userId;
    }

    public boolean isCanAddOrEdit() {
        return canAddOrEdit;
    }

    public void setCanAddOrEdit(boolean canAddOrEdit) {
        this.canAddOrEdit = canAddOrEdit;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
