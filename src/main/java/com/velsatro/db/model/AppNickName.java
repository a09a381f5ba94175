/*
 * Row model for the nickname table that maps a nickname to an app's package name and app id, with
 * a weight; its id key is not autoincrement.
 */
package com.velsatro.db.model;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@Table("nickname")
public class AppNickName extends BaseModel {


    //数据库中id
    @Column(isPrimaryKey = true)
    public int id;

    @Column
    public String nickname;

    //应用的包名
    @Column
    public String package_name;

    //应用的id
    @Column
    public int app_id;

    //权重
    @Column
    public int weight;

}
