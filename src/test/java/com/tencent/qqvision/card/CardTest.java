/*
 * Exercises the business-card flow. shoot() opens the camera from the card button and presses the
 * shutter. It then builds the result activity from the intent the camera started and waits until a
 * list or a tip shows. The result controller is kept in a field, so tests can pause, restart and
 * resume it around the edit screens. open() builds each edit screen from whatever intent the
 * previous screen started. rows() renders the list as label=value text, and the shadow resolver's
 * recorded batch shows what a save writes to the contacts provider.
 */
package com.tencent.qqvision.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qqvision.AppTestSupport;
import com.tencent.qqvision.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

	/**
	 * Both fields come from the last shoot(); open() compares its source with result to decide
	 * whether to pause the result screen.
	 */
	private Activity camera;
	private ActivityController<CardRecgResultActivity> result;

	@Before
	public void setUp() {
		AppTestSupport.resetProcessState();
	}

	@Test
	public void shutterListsTheCardAndSaveWritesOneContact() {
		shoot("card.png");
		assertEquals("[姓名=张三, 职位=销售经理, 公司=某某科技有限公司, 手机=13812345678, 电话=010-12345678, "
				+ "邮箱=zhangsan@example.com, 地址=北京市海淀区中关村大街1号]", rows());

		result.get().findViewById(R.id.save_to_contact).performClick();
		// The shadow resolver records the batch sent under the contacts authority instead of
		// applying it.
		List<ContentProviderOperation> ops = shadowOf(result.get().getContentResolver())
				.getContentProviderOperations(ContactsContract.AUTHORITY);
		// The first operation inserts the raw contact; every later one is a data row that points
		// back to it.
		assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
		List<String> data = new ArrayList<String>();
		for (ContentProviderOperation op : ops.subList(1, ops.size())) {
			// The one-element array stands for the result of operation 0, so the id 7 parsed from
			// its Uri replaces each back reference.
			ContentValues v = op.resolveValueBackReferences(new ContentProviderResult[] {
					new ContentProviderResult(Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, "7")) }, 1);
			assertEquals(7L, (long) v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
			String mime = v.getAsString(ContactsContract.Data.MIMETYPE);
			// Each data row is reduced to the MIME subtype after the last slash plus its key
			// columns; phone rows give number/type.
			data.add(mime.substring(mime.lastIndexOf('/') + 1) + ":" + (mime.equals(StructuredName.CONTENT_ITEM_TYPE)
					? v.get(StructuredName.GIVEN_NAME)
					: mime.equals(Organization.CONTENT_ITEM_TYPE) ? v.get(Organization.COMPANY) + "/" + v.get(Organization.TITLE)
					: mime.equals(Phone.CONTENT_ITEM_TYPE) ? v.get(Phone.NUMBER) + "/" + v.get(Phone.TYPE)
					: mime.equals(Email.CONTENT_ITEM_TYPE) ? v.get(Email.DATA)
					: v.get(StructuredPostal.FORMATTED_ADDRESS)));
		}
		// The data rows come in a different order from the screen: name, both phones, email,
		// organization, address, with mobile and work phone types.
		assertEquals("[name:张三, phone_v2:13812345678/" + Phone.TYPE_MOBILE + ", phone_v2:010-12345678/"
				+ Phone.TYPE_WORK + ", email_v2:zhangsan@example.com, organization:某某科技有限公司/销售经理, "
				+ "postal-address_v2:北京市海淀区中关村大街1号]", data.toString());
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(saved.isShowing());
		assertEquals(result.get().getString(R.string.cardcode_saved), shadowOf(saved).getMessage().toString());
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> result.get().isFinishing()); // back to the camera
	}

	@Test
	public void editChangesDeletesAndAddsFields() {
		shoot("card.png");
		Activity edit = open(result.get(), R.id.edit);
		// The editor's fields are returned in screen order, matching the list, so index 1 is the
		// title row.
		List<EditText> values = edits(edit);
		values.get(1).requestFocus();
		values.get(1).setText("总经理");
		deleteButton(values.get(5)).performClick(); // 邮箱

		// Add-label finishes the editor and starts the field-type screen; open with 0 picks up
		// that screen without another click.
		edit.findViewById(R.id.contact_edit_scrollview).findViewById(R.id.addlabel_text).performClick();
		assertTrue(edit.isFinishing());
		Activity addMore = open(edit, 0);
		ListView types = (ListView) addMore.findViewById(R.id.label_listview);
		assertEquals("职位", ((TextView) types.getAdapter().getView(0, null, types).findViewById(R.id.add_item_1))
				.getText().toString()); // a name exists: no second name row offered
		// performItemClick only needs a position here; the view is null and the row id is the same
		// 10.
		types.performItemClick(null, 10, 10); // 网址
		Activity edit2 = open(addMore, 0);
		// The new row is field index 6, after the six fields left once the email was deleted.
		edits(edit2).get(6).setText("www.example.com");
		edit2.findViewById(R.id.edit_done).performClick();
		assertTrue(edit2.isFinishing());

		// Restarting the result screen reloads its list with the new title, without the email and
		// with the added web row.
		result.restart().resume();
		assertEquals("[姓名=张三, 职位=总经理, 公司=某某科技有限公司, 手机=13812345678, 电话=010-12345678, "
				+ "地址=北京市海淀区中关村大街1号, 网址=www.example.com]", rows());
	}

	@Test
	public void emptyListIsNotSaved() {
		shoot("card.png");
		Activity edit = open(result.get(), R.id.edit);
		// Deleting every row leaves an empty card, so done returns with nothing to list.
		for (EditText value : edits(edit)) {
			deleteButton(value).performClick();
		}
		edit.findViewById(R.id.edit_done).performClick();
		result.restart().resume();
		assertEquals("[]", rows());
		// Saving an empty list shows the failure toast and sends no operations at all.
		result.get().findViewById(R.id.save_to_contact).performClick();
		assertEquals(result.get().getString(R.string.contact_save_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(result.get().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)
				.isEmpty());
	}

	@Test
	public void blankCardShowsTheTipAndReturns() {
		shoot(null);
		// With no card the result shows its tip and an empty list, then finishes on its own while
		// the camera stays open.
		assertEquals(View.VISIBLE, result.get().findViewById(R.id.tip).getVisibility());
		assertEquals("[]", rows());
		AppTestSupport.waitFor(() -> result.get().isFinishing()); // back to the camera
		assertTrue(!camera.isFinishing());
	}

	/** The card in front of the camera, the shutter, and the result screen when its engine is done. */
	private void shoot(String scene) {
		camera = AppTestSupport.openCamera(AppTestSupport.launchHome().get(), R.id.cardButton, AppTestSupport.scene(scene));
		camera.findViewById(R.id.buttonPause).performClick();
		// The shutter starts the result screen asynchronously, so the test peeks until the intent
		// appears.
		AppTestSupport.waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
		result = Robolectric.buildActivity(CardRecgResultActivity.class, shadowOf(camera).getNextStartedActivity()).setup();
		// rows() gives "[]" for an empty list, so a length over 2 means at least one row is shown.
		AppTestSupport.waitFor(() -> result.get().findViewById(R.id.tip).getVisibility() == View.VISIBLE || rows().length() > 2);
	}

	/** The result list as the screen shows it: label=value per row. */
	private String rows() {
		ListView list = (ListView) result.get().findViewById(R.id.resultview);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.recognition_item_key)).getText() + "="
					+ ((TextView) row.findViewById(R.id.recognition_item_value)).getText());
		}
		return rows.toString();
	}

	/** Presses the button (0: none) and brings up the screen it starts. */
	private Activity open(Activity from, int button) {
		// 0 means the screen was already started by an earlier click, such as add-label or a list
		// item.
		if (button != 0) {
			from.findViewById(button).performClick();
		}
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The result screen is paused and stopped while another screen is in front, so a later
		// restart() runs its restart path.
		if (from == result.get()) {
			result.pause().stop();
		}
		try {
			// Builds whatever class the intent names, so the caller gets the started screen
			// whatever its type.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static List<EditText> edits(Activity edit) {
		List<EditText> found = new ArrayList<EditText>();
		collect(edit.findViewById(R.id.contact_edit_scrollview), found);
		return found;
	}

	private static void collect(View view, List<EditText> found) {
		// Depth-first walk that collects EditText leaves in child order, so the list follows the
		// layout order.
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** The delete button on an editor row. */
	private static View deleteButton(EditText value) {
		// Looked up by id 1 inside the field's parent row.
		return ((View) value.getParent()).findViewById(1);
	}
}
