/*
 * Exercises the password flow for a server on the locked port. A tap on the server list starts
 * PasswordActivity, which in turn starts PasswordDialog. The test builds each started activity
 * itself and passes results back up with receiveResult. The fields list, login, dialog and prompt
 * are shared by the helpers, so answer can keep typing into one dialog until it finishes, and
 * finishLogin can report back to the list. Each login must go tap, then answer as many times as
 * needed, then finishLogin.
 */
package tv.wpn.biokoda.android.emitfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import tv.wpn.biokoda.android.emitfree.servers.Server;
import tv.wpn.biokoda.android.emitfree.servers.ServerPasswords;

/** Job 5 with a password: PasswordActivity type 0 and its PasswordDialog against the locked port. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
	private ConnectionActivity list;
	private PasswordActivity login;
	/**
	 * Stays set after it finishes; answer builds a new dialog only when this is null or finishing.
	 */
	private PasswordDialog dialog;
	/**
	 * The request that started the current dialog, kept so its result can be routed back to login.
	 */
	private ShadowActivity.IntentForResult prompt;

	/** Taps the locked server and opens the PasswordActivity the list starts for its /cfg reply. */
	private ShadowActivity.IntentForResult tap() {
		// Drains earlier starts so that a stale entry is not taken for this tap's.
		while (shadowOf(list).getNextStartedActivityForResult() != null) {
			// only the starts of this tap count
		}
		ListView view = list.findViewById(R.id.serverList);
		// The test appends its server, so the last row is the locked server.
		view.performItemClick(null, view.getAdapter().getCount() - 1, 0);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The one-element array lets the lambda keep the intent it pulled from the queue.
		Pc.waitFor("the password screen", () -> (started[0] = shadowOf(list).getNextStartedActivityForResult()) != null);
		assertEquals(PasswordActivity.class.getName(), started[0].intent.getComponent().getClassName());
		login = Robolectric.buildActivity(PasswordActivity.class, started[0].intent).setup().get();
		return started[0];
	}

	/**
	 * Types into the PasswordDialog that PasswordActivity opened (the open one, or the next one it
	 * started), taps the button, and hands the result back once the dialog closes.
	 */
	private void answer(String password, int button) {
		// Reuses an open dialog, for example after an empty OK that left it open.
		if (dialog == null || dialog.isFinishing()) {
			prompt = shadowOf(login).getNextStartedActivityForResult();
			assertEquals(PasswordDialog.class.getName(), prompt.intent.getComponent().getClassName());
			dialog = Robolectric.buildActivity(PasswordDialog.class, prompt.intent).setup().get();
		}
		((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
		dialog.findViewById(button).performClick();
		// Only a finished dialog reports a result; an empty OK keeps it open and reports nothing.
		if (dialog.isFinishing()) {
			shadowOf(login).receiveResult(prompt.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		}
	}

	/** Hands PasswordActivity's result back to the list once it has finished. */
	private void finishLogin(ShadowActivity.IntentForResult request) {
		// PasswordActivity finishes in the background after the server replies, so the test waits
		// for it.
		Pc.waitFor("the login", () -> login.isFinishing());
		shadowOf(list).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	@Test
	public void passwordIsAskedStoredReusedAndAWrongOneFails() {
		ActivityController<ConnectionActivity> controller = Pc.startApp("10.77.0.1");
		list = controller.get();
		Server server = new Server("Locked", Pc.IP, Pc.LOCKED_PORT, "USER", 4);
		list.addServer(server);

		ShadowActivity.IntentForResult request = tap();
		// An empty password is rejected with a toast, and the dialog stays open.
		answer("", R.id.btnOK);
		assertEquals("Enter password!", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
		answer("", R.id.btnCancel);
		// The cancel above finished the dialog, so answer now takes the next dialog
		// PasswordActivity started.
		answer("secret", R.id.btnOK);
		finishLogin(request);
		// The accepted password is stored for this server.
		assertEquals("secret", ServerPasswords.getPasswordForServer(list, server));
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(BrowseActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<BrowseActivity> browser = Robolectric.buildActivity(BrowseActivity.class, open).setup();
		Pc.waitFor("the root listing", () -> browser.get().listView.getAdapter().getCount() > 0);
		browser.pause().stop().destroy();

		// The second tap needs no answer: the stored password is reused and the browser opens.
		request = tap();
		finishLogin(request);
		assertEquals(BrowseActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Overwrites the stored password with a wrong one, so the next login has to prompt.
		ServerPasswords.savePassword(list, server.id, "wrong", "");
		request = tap();
		// The prompt is started in the background, so wait until one is queued before answer takes
		// it.
		Pc.waitFor("a prompt", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
		answer("wrong", R.id.btnOK);
		// A wrong typed password brings another prompt, and cancelling it ends the login.
		Pc.waitFor("a prompt", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
		answer("", R.id.btnCancel);
		finishLogin(request);
		assertEquals("Login failed!", ShadowToast.getTextOfLatestToast());
		// Drains every started intent and checks that none of them opened the browser.
		for (Intent started; (started = shadowOf(list).getNextStartedActivity()) != null; ) {
			assertNotEquals(BrowseActivity.class.getName(), started.getComponent().getClassName());
		}
		controller.pause().stop().destroy();
	}
}
