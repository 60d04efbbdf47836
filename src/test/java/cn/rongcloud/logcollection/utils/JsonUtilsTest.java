/*
 * Checks that JsonUtils.str2json parses a JSON string into a Gson JsonObject whose members read
 * back as an int and a string.
 */
package cn.rongcloud.logcollection.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Test
    void str2jsonGivesTheObjectWithItsMembers() {
        JsonObject json = JsonUtils.str2json("{\"code\":200,\"userId\":\"u1\"}");
        assertEquals(200, json.get("code").getAsInt());
        assertEquals("u1", json.get("userId").getAsString());
    }
}
