/*
 * Stand-in for the signed-in player of Huawei's HMS SDK, which no registry here serves.
 */
package com.huawei.hms.support.api.entity.game;

public class GameUserData {

    /** 1 when the player is authenticated */
    public Integer isAuth;

    public Integer getIsAuth() {
        return isAuth;
    }
}
