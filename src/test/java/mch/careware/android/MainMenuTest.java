/*
 * Signs in through the test driver and checks the main menu: the background services started at
 * sign-in, which tiles and drawer items each user gets, which activity each one launches, and
 * signing out to the login screen. The screens are not actually opened; every click is checked by
 * popping the next started intent from the Robolectric shadow, so each click must be followed by
 * exactly one read or later assertions see the wrong intent. The second user signs in on the login
 * activity followed from the first menu, so the whole test is one ordered sequence.
 */
package mch.careware.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import mch.careware.android.Gui.ModuleUserInformation;
import mch.careware.android.Gui.frmClientSearch;
import mch.careware.android.Gui.frmCost;
import mch.careware.android.Gui.frmDay;
import mch.careware.android.Gui.frmLocationSearch;
import mch.careware.android.Gui.frmOverview;
import mch.careware.android.Gui.frmSchedule;
import mch.careware.android.Gui.frmScanEnvironment;
import mch.careware.android.Services.MessageService;
import mch.careware.android.Services.SyncAttachmentUploadService;
import mch.careware.android.Services.SyncService;
import mch.careware.android.testing.AppDriver;
import mch.careware.android.testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class MainMenuTest {
	@Test
	public void showsTheAllowedTilesOpensTheModulesStartsTheServicesAndSignsOut() throws Exception {
		Activity menu = AppDriver.signIn();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		List<String> services = new ArrayList<>();
		// Drains every service intent started so far; getNextStartedService returns null once the
		// queue is empty, which ends the loop.
		for (Intent service; (service = app.getNextStartedService()) != null;)
			services.add(service.getComponent().getClassName());
		// containsAll rather than equality, so other services or repeated starts of the same one
		// don't fail the check.
		assertTrue(services.containsAll(Arrays.asList(SyncService.class.getName(),
				SyncAttachmentUploadService.class.getName(), MessageService.class.getName())));

		// 1001 has the rights for clients (6) and locations (12), and the config has expenses (C1): each tile opens its module.
		Object[][] tiles = { { R.id.menuAgenda, frmDay.class }, { R.id.menuSchedule, frmSchedule.class },
				{ R.id.menuClients, frmClientSearch.class }, { R.id.menuLocations, frmOverview.class },
				{ R.id.menuRegistrations, frmCost.class } };
		// Each tile must be visible before its click, and each click pushes one started intent
		// that the assertion below pops, keeping the queue aligned with the table.
		for (Object[] tile : tiles) {
			assertTrue(menu.findViewById((Integer) tile[0]).isShown());
			menu.findViewById((Integer) tile[0]).performClick();
			assertEquals(((Class<?>) tile[1]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		Menu drawer = ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu();
		drawer.performIdentifierAction(5, 0);
		assertEquals(ModuleUserInformation.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// Drawer item 8 exists for this user and opens the location search; the second user's
		// drawer lacks it.
		drawer.performIdentifierAction(8, 0);
		assertEquals(frmLocationSearch.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// The drawer signs out to the login screen; 1002 lacks both rights and gets neither the clients tile nor locations.
		drawer.performIdentifierAction(50, 0);
		// Confirms the sign-out dialog; only then does the menu finish.
		AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
		Activity login = AppDriver.follow(menu);
		assertTrue(login instanceof loginCareware);
		login.findViewById(R.id.buttonEnvironment).performClick();
		assertTrue(AppDriver.follow(login) instanceof frmScanEnvironment);
		// Reuses the same login activity, so this sign-in starts from the screen the sign-out
		// returned to.
		Activity other = AppDriver.signIn(login, "1002", "demo5678");
		assertTrue(AppDriver.text(other).contains("Petra Bakker"));
		assertTrue(!other.findViewById(R.id.menuClients).isShown());
		Menu otherDrawer = ((NavigationView) other.findViewById(R.id.nav_view)).getMenu();
		// findItem returns null only when no item with that id is in the menu, so this proves the
		// item was left out, not merely hidden.
		assertNull(otherDrawer.findItem(8));
		// 1002's config names an electronic client diary (A101, A102): the drawer opens it by its link, with her number
		String ecd = "ecd://dossier?employee=1002&client=0";
		// Gives Robolectric's package manager a match for this exact VIEW intent, since nothing on
		// the test device handles the link otherwise.
		shadowOf(other.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ecd)), new ResolveInfo());
		assertEquals("Cliëntdossier", otherDrawer.findItem(9).getTitle().toString());
		otherDrawer.performIdentifierAction(9, 0);
		// The started intent's data must equal the whole link, so the employee number and client
		// part are checked too.
		assertEquals(ecd, shadowOf(other).getNextStartedActivity().getDataString());
	}
}
