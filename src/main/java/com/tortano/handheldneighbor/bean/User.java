/*
 * Plain holder of user profile fields, all kept as strings, with no database or JSON annotations.
 * toString lists every field, token and tel included, in declaration order.
 */
package com.tortano.handheldneighbor.bean;

public class User {
    public String sex;
    public String nickname;
    public String token;
    public String tel;
    public String score;
    public String userid;
    public String badge;
    public String  photo;
    public String  intro;

    @Override
    public String toString() {
        return "User{" +
                "sex='" + sex + '\'' +
                ", nickname='" + nickname + '\'' +
                ", token='" + token + '\'' +
                ", tel='" + tel + '\'' +
                ", score='" + score + '\'' +
                ", userid='" + userid + '\'' +
                ", badge='" + badge + '\'' +
                ", photo='" + photo + '\'' +
                ", intro='" + intro + '\'' +
                '}';
    }
}
