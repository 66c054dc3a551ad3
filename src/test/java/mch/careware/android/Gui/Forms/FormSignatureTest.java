package mch.careware.android.Gui.Forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import com.android.internal.view.menu.ContextMenuBuilder;

import mch.careware.android.R;
import mch.careware.android.Gui.frmDay;
import mch.careware.android.Services.SyncService;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

/** A signature drawn on a dynamic form's signature pad comes back to the form as its image (drawn for real: native graphics). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormSignatureTest {
	@After
	public void stopSync() {
		SyncService.Stop();
	}

	@Test
	public void theDrawnSignatureBecomesTheFormsImage() throws Exception {
		Activity menu = AppDriver.signIn();
		AppDriver.runServices(SyncService.class);
		menu.findViewById(R.id.menuAgenda).performClick();
		frmDay day = (frmDay) AppDriver.follow(menu);
		AppDriver.waitFor(() -> AppDriver.rows(day.getListView()).contains("De Vries"), 30000);
		int row = 0;
		while (!AppDriver.text(day.getListAdapter().getView(row, null, day.getListView())).contains("De Vries"))
			row++;
		AppDriver.contextAction(day, day.getListView(), row, "Open information");
		Activity info = AppDriver.follow(day);
		// the visit's dynamic form, opened from its long-press menu on the information tab
		assertTrue(AppDriver.waitFor(() -> info.getWindow().getDecorView().findViewWithTag("F-0") != null, 30000));
		ContextMenuBuilder options = new ContextMenuBuilder(info);
		info.getWindow().getDecorView().findViewWithTag("F-0").createContextMenu(options);
		for (int i = 0; i < options.size(); i++)
			if (options.getItem(i).getTitle().equals(info.getString(R.string.dynamicforms_menu_open_form)))
				info.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, options.getItem(i));
		Activity form = AppDriver.follow(info);
		assertTrue(AppDriver.waitFor(() -> AppDriver.text(form).contains("Handtekening client"), 30000));

		form.findViewById(R.id.formSetSignatureButton).performClick();
		Activity pad = AppDriver.follow(form);
		assertFalse(pad.findViewById(R.id.buttonSave).isEnabled()); // nothing drawn yet
		AppDriver.sign(pad);
		assertTrue(pad.isFinishing());
		AppDriver.returnResult(pad, form);

		// the form decodes the PNG it got back and shows it: the pad's size, white, with the stroke in black
		ImageButton image = form.findViewById(R.id.formSignatureValueButton);
		assertTrue(image.isShown());
		Bitmap signature = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(pad.findViewById(R.id.signatureContainer).getWidth(), signature.getWidth());
		assertEquals(Color.WHITE, signature.getPixel(5, 5));
		assertTrue(Color.red(signature.getPixel(70, 50)) < 100); // on the line from (20, 20) to (120, 80)
	}
}
