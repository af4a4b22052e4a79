/*
 * Checks two shared pieces. The first is GsonRequest on a Volley queue, both against the real
 * backend and against a network stub that returns HTML. The second is the error dialog from
 * UIUtility, checked for its message, its Done button and its dismissal.
 */
package in.pay1.grahakapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;

import in.pay1.grahakapp.activity.map.GsonRequest;
import in.pay1.grahakapp.model.SendOtpMsg;
import in.pay1.grahakapp.utils.Constant;
import in.pay1.grahakapp.utils.UIUtility;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import in.pay1.grahakapp.activity.MessageUsActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** GsonRequest through a Volley queue, and the shared error dialog. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest extends AppTest {

    @Test
    public void gsonRequestDeliversTheDecodedReplyAndAParseErrorForNonJson() {
        // Volley delivers through callbacks, so the listeners store into AtomicReferences that the
        // test thread polls in waitFor.
        AtomicReference<SendOtpMsg> reply = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        RequestQueue queue = Volley.newRequestQueue(app);
        queue.add(new GsonRequest<>(Request.Method.POST, Constant.BASE_URL + "/api/request-login", SendOtpMsg.class,
                Collections.singletonMap("mobile", "9000000002"), reply::set, error::set));
        waitFor("the OTP reply", () -> reply.get() != null || error.get() != null);
        assertEquals("success", reply.get().getStatus());
        assertNotNull(server.otpFor("9000000002"));
        // Stops the queue's dispatcher threads so they do not outlive the test.
        queue.stop();

        // The same request where the network answers a page that is not JSON.
        RequestQueue html = new RequestQueue(new NoCache(),
                request -> new NetworkResponse("<html>Bad gateway</html>".getBytes(StandardCharsets.UTF_8)));
        // A queue built by hand is not started, unlike Volley.newRequestQueue, so start is needed
        // before add.
        html.start();
        // Clears the earlier reply so the wait below can end only on the new outcome.
        reply.set(null);
        html.add(new GsonRequest<>(Request.Method.POST, Constant.BASE_URL + "/api/request-login", SendOtpMsg.class,
                Collections.singletonMap("mobile", "9000000002"), reply::set, error::set));
        waitFor("the parse error", () -> reply.get() != null || error.get() != null);
        // The HTML body cannot be decoded into SendOtpMsg, so GsonRequest reports a ParseError
        // instead of a reply.
        assertTrue(error.get() instanceof ParseError);
        html.stop();
    }

    @Test
    public void errorDialogShowsTheMessageAndTheDoneButton() {
        UIUtility.showErrorDialgo(open(MessageUsActivity.class, null), "Oops", "No coupons here");
        // Running the main looper lets the dialog's show take effect before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No coupons here", ((TextView) dialog.findViewById(R.id.textViewMsg)).getText().toString());
        assertEquals(app.getString(R.string.done), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Clicking Done and idling again must dismiss the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
