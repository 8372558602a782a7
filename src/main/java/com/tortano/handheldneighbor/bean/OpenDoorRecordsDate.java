/*
 * Groups open-door records under one date string, with a check flag that starts false; toString
 * prints the date and the records but not the flag.
 */
package com.tortano.handheldneighbor.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class OpenDoorRecordsDate implements Serializable {
    public boolean check = false;
    public String date;
    public ArrayList<OpenDoorRecord> records;

    @Override
    public String toString() {
        return "OpenDoorRecordsDate{" +
                "date='" + date + '\'' +
                ", records=" + records +
                '}';
    }
}
