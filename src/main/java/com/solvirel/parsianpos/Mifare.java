package com.solvirel.parsianpos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One Mifare block: the request (opTyp "1" read, "2" write) and, in a MifareResult, its result codes.
 */
public class Mifare {
    public String keyA, keyB, blNum, opTyp, data;
    public String authRetVal, readRetVal, writeRetVal;

    /**
     * The request as a JSON object of the fields that are set; List.toString() joins the entries.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("keyA", keyA);
            json.putOpt("keyB", keyB);
            json.putOpt("blNum", blNum);
            json.putOpt("opTyp", opTyp);
            json.putOpt("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * The line shown for a block that was read or written.
     */
    public String toResultLine() {
        return "blNum : " + blNum + " , data : " + data;
    }

    /**
     * Reads the payment app's MifareResult, a JSON array of blocks; an absent result code reads as "".
     * Returns null when the text is not such an array.
     */
    public static List<Mifare> getMifare(String mifareResult) {
        try {
            JSONArray array = new JSONArray(mifareResult);
            List<Mifare> mifares = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Mifare mifare = new Mifare();
                mifare.blNum = json.optString("blNum");
                mifare.data = json.optString("data");
                mifare.authRetVal = json.optString("authRetVal");
                mifare.readRetVal = json.optString("readRetVal");
                mifare.writeRetVal = json.optString("writeRetVal");
                mifares.add(mifare);
            }
            return mifares;
        } catch (JSONException e) {
            return null;
        }
    }
}
