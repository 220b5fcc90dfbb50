package com.ss.app.smartshipapp.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserJsonTest {
    @Test
    public void serverUserReplyMapsOntoUser() {
        String json = "{\"AuthToken\":\"t1\",\"UserType\":2,\"UserId\":7,\"IsVerifiedPhone\":true,"
                + "\"FbGroupPairs\":[{\"Key\":\"g1\",\"Value\":\"Group 1\"}],"
                + "\"Notifications\":[{\"Message\":\"x\"}]}";
        User user = new Gson().fromJson(json, User.class);
        assertEquals("t1", user.getAuthToken());
        assertEquals(User.USER_TYPE_SHIPPER, user.getUserType());
        assertEquals(7L, user.getUserId());
        assertTrue(user.isVerifiedPhone());
        assertEquals("Group 1", user.getFbGroupPairs()[0].getValue());
        assertEquals(1, user.getNotifications().length);
    }
}
