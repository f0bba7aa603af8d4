package com.fenbelia.chatsdk

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.fenbelia.chatsdk.config.ChatConfig
import com.fenbelia.chatsdk.ui.ChatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun opens() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        ChatSDK.instance.initialize(app, ChatConfig("http://127.0.0.1:1/", "https://w.example/widget.js", "u1", "ch"))
        val a = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        assertEquals("Support \u0421hat", a.supportActionBar?.title)
    }
}
