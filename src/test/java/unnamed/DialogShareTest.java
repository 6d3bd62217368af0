/*
 * Robolectric tests for the dialog and share calls made through the test host. promptText and
 * showActionMenu must show an AlertDialog whose buttons or items settle the returned answer, and
 * both must fail with "No activity" when the host has none. shareFiles must start a chooser
 * wrapping a send intent of FileProvider content URIs with a read grant, and must refuse any list
 * containing a missing file or a URI that is not a file URI.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogShareTest {
    /**
     * A file x in the cache directory is expected to be shared as ROOT followed by x.
     */
    private static final String ROOT = "content://unnamed.documents.SharingFileProvider/cache/";

    /**
     * Idles the main looper after the tap, so the dialog's queued listener and dismiss messages
     * run before the answer is read.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void promptTextShowsFieldAndAnswersOkOrCancel() {
        XidocxHost host = XidocxHost.start(true);
        XidocxHost.Answer a = host.call("promptText", "Rename", "New name?", "Name", "scan 1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rename", shadowOf(dialog).getTitle().toString());
        assertEquals("New name?", shadowOf(dialog).getMessage().toString());
        EditText field = (EditText) shadowOf(dialog).getView();
        assertEquals("Name", field.getHint().toString());
        assertEquals("scan 1", field.getText().toString());
        // The arguments are title, message, placeholder and value, as the assertions above show.
        // No answer is settled before a button is tapped.
        assertTrue(!a.settled);
        // Editing before OK shows that the answer is the field's text at tap time, not the initial
        // value.
        field.setText("receipt");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("receipt", a.value);

        XidocxHost.Answer b = host.call("promptText", "T", "M", "P", "V");
        // Cancel resolves null, and that must still count as settled.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.settled);
        assertNull(b.value);
    }

    @Test
    public void showActionMenuAnswersTapOrCancelIndex() {
        XidocxHost host = XidocxHost.start(true);
        // The cancel index arrives as 2.0 but answers are ints: tapping item 1 settles with 1.
        XidocxHost.Answer a = host.call("showActionMenu", "Page", Arrays.asList("Rotate", "Delete", "Cancel"), 2.0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Page", shadowOf(dialog).getTitle().toString());
        assertEquals("Delete", shadowOf(dialog).getItems()[1].toString());
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, a.value);

        XidocxHost.Answer b = host.call("showActionMenu", "Page", Arrays.asList("Rotate", "Cancel"), 1.0);
        // Cancelling without a tap settles with the cancel index, 1, through the dismissal path.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, b.value);
    }

    @Test
    public void dialogsNeedAnActivity() {
        // Started without an activity, both dialog calls throw instead of showing anything.
        XidocxHost host = XidocxHost.start(false);
        for (XidocxHost.Answer a : Arrays.asList(host.call("promptText", "T", "M", "P", "V"),
                host.call("showActionMenu", "T", Arrays.asList("A"), 0.0))) {
            assertTrue(a.thrown instanceof IllegalStateException);
            assertEquals("No activity", a.thrown.getMessage());
        }
    }

    private static String jpeg(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 2×2 JPEG so the file exists, since shareFiles refuses URIs to missing
            // files.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * The chooser is started from the application context; the send intent it wraps is its
     * EXTRA_INTENT.
     */
    private static Intent shared() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareFilesSendsContentUrisWithReadGrant() throws Exception {
        XidocxHost host = XidocxHost.start(true);
        File dir = host.context.getCacheDir();
        host.call("shareFiles", Arrays.asList(jpeg(dir, "a.jpg"), jpeg(dir, "b.jpg")));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // File URIs in the cache directory come back as content URIs under ROOT, in the order
        // given.
        assertEquals(Arrays.asList(Uri.parse(ROOT + "a.jpg"), Uri.parse(ROOT + "b.jpg")), uris);
        // The send intent carries one ClipData item per shared file.
        assertEquals(2, send.getClipData().getItemCount());

        File pdf = new File(dir, "doc.pdf");
        // A one-page PDF checks that the MIME type follows the file, and that a single file uses
        // ACTION_SEND with one EXTRA_STREAM.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        host.call("shareFiles", Arrays.asList(Uri.fromFile(pdf).toString()));
        send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse(ROOT + "doc.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // DocumentActionFunction's share reads the list from its arguments and settles its promise.
        XidocxHost.Answer acted = host.act(0, Arrays.asList(jpeg(dir, "c.jpg")));
        // The action both settles and shares c.jpg as a content URI.
        assertTrue(acted.settled);
        assertEquals(Uri.parse(ROOT + "c.jpg"), shared().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareFilesRefusesMissingOrNonFileUris() throws Exception {
        XidocxHost host = XidocxHost.start(true);
        String good = jpeg(host.context.getCacheDir(), "a.jpg");
        // A file URI to a missing file, then a content URI of another authority. Each is paired
        // with a good URI, so the whole list must be refused, not just the bad entry.
        for (String bad : new String[] {Uri.fromFile(new File(host.context.getCacheDir(), "gone.jpg")).toString(),
                "content://elsewhere/a.jpg"}) {
            XidocxHost.Answer a = host.call("shareFiles", Arrays.asList(good, bad));
            assertTrue(a.thrown instanceof IllegalArgumentException);
            assertEquals("Failed requirement.", a.thrown.getMessage());
        }
        // Neither refused call started a chooser, so the URIs are checked before any sharing
        // begins.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
