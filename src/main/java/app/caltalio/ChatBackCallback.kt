package app.caltalio

import androidx.activity.OnBackPressedCallback
import com.fenbelia.chatsdk.ui.ChatActivity

internal class ChatBackCallback(val activity: ChatActivity) :
    OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.binding.webView.canGoBack()) {
            activity.binding.webView.goBack()
        } else {
            // If WebView can't go back, disable and delegate to the system
            isEnabled = false
            // Disabling first keeps this callback from catching the re-dispatched press, which
            // would otherwise loop back here.
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
