/*
 * Base activity that restores a saved account session when no account holder has been posted yet,
 * and stays registered on the default event bus while it lives. Command events arrive on the main
 * thread; unlinking Google+ clears the stored Google+ id, and both unlinking and logout try to
 * sign the account out. When that sign-out fails on a logout, a sticky holder with a fresh empty
 * session is posted instead. Preparing the options panel goes through an overridable hook.
 */
package com.renteren.clarisketch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.renteren.clarisketch.account.GoogleAccountHelper;
import com.renteren.clarisketch.account.UserSession;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.model.AccountHolder;
import com.renteren.clarisketch.model.CommandEvent;

import de.greenrobot.event.EventBus;

public class BaseActivity extends AppCompatActivity {
    private final GoogleAccountHelper accountHelper = new GoogleAccountHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no account holder is posted as a sticky event, so an existing session
        // is kept.
        if (EventBus.getDefault().getStickyEvent(AccountHolder.class) == null)
            accountHelper.restoreSession(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(CommandEvent event) {
        onAccountEvent(event);
    }

    protected void onAccountEvent(CommandEvent event) {
        CommandType type = event.getSource().getType();
        if (type == CommandType.UnlinkGplus)
            accountHelper.clearGooglePlusId(this);
        if (type == CommandType.Logout || type == CommandType.UnlinkGplus) {
            boolean signedOut = accountHelper.signOutAccount(this);
            // a Google session has no account of the app's own: log out ends it as unlinking does
            if (!signedOut && type == CommandType.Logout)
                EventBus.getDefault().postSticky(new AccountHolder(new UserSession()));
        }
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // Only the options panel goes through the hook; other features keep the default handling.
        return featureId == Window.FEATURE_OPTIONS_PANEL ? onPrepareOptionsPanel(view, menu) : super.onPreparePanel(featureId, view, menu);
    }

    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        return super.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, view, menu);
    }
}
