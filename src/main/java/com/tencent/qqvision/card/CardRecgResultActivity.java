/*
 * Loads the recognition result array held by the application and decodes the saved card image. It
 * turns the image to grayscale for the native OCR and runs recognition on a background thread
 * while an 18-second watchdog runs beside it. The (type, text) pairs become rows in the shared
 * GlobalApplication.typeList, which the list shows directly. A UI-thread Handler takes message 1
 * (results, first one wins) and message 2 (leave after the tip). Saving builds one
 * ContactsContract batch: the raw contact, one data row per field, then one Organization and one
 * StructuredPostal row built from the collected company, title, department, address and zipcode
 * values.
 */
package com.tencent.qqvision.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.tencent.qqvision.GlobalApplication;
import com.tencent.qqvision.R;
import com.tencent.qqvision.util.CardResChar;
import com.tencent.qqvision.util.NativeLib;
import com.tencent.qqvision.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CardRecgResultActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private View contactEditView = null;
	private SimpleAdapter adapter = null;
	private ImageView cardBackImageView = null;
	private ImageView saveToContactImageView = null;
	private RelativeLayout tipLayout = null;
	private ProgressDialog loadingDialog = null;
	private Handler handler = null;

	private CardResChar[] recogResult;
	private GlobalApplication globalApplication;
	private Bitmap image = null;
	private ArrayList<String> resultList = null;
	private ListView mListView;
	private int pictureWidth, pictureHeight;
	/**
	 * Two R.array.name labels at indices 0 and 1, then recog_result_typename from index 1, so
	 * typeName[i] equals allTypeName[i-1] for i of 2 or more; init and addContact rely on these
	 * indices.
	 */
	private ArrayList<String> typeName = new ArrayList<String>();
	/**
	 * While true, onBackPressed ignores back; message 2 clears it just before leaving.
	 */
	private boolean isTipShow = false;
	private boolean isAnswered = false;

	/**
	 * Set true before opening the editor so the onStart on return skips the upload check; onStart
	 * then resets it, so returning from anywhere else runs the check.
	 */
	private boolean isGoOtherView = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recognition_result);

		String[] allTypeName = getResources().getStringArray(
				R.array.recog_result_typename);
		typeName.add(getResources().getStringArray(R.array.name)[0]);
		typeName.add(getResources().getStringArray(R.array.name)[1]);
		// Starts at 1 because allTypeName[0] is replaced by the two name labels; a 14-entry array
		// gives typeName indices 0 to 14, matching init's loop bound and findWClass's range.
		for (int i = 1; i < allTypeName.length; i++) {
			typeName.add(allTypeName[i]);
		}

		contactEditView = findViewById(R.id.edit);
		cardBackImageView = (ImageView) findViewById(R.id.card_back);
		saveToContactImageView = (ImageView) findViewById(R.id.save_to_contact);
		tipLayout = (RelativeLayout) findViewById(R.id.tip);
		mListView = (ListView) findViewById(R.id.resultview);
		// Bound straight to the shared typeList, so rows added by init or changed in the editor
		// show after notifyDataSetChanged.
		adapter = new SimpleAdapter(this, GlobalApplication.typeList,
				R.layout.recognition_result_item, new String[] { "key", "value"

				}, new int[] { R.id.recognition_item_key,
						R.id.recognition_item_value });
		mListView.setAdapter(adapter);
		contactEditView.setOnClickListener(this);
		cardBackImageView.setOnClickListener(this);
		saveToContactImageView.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		initCardRecog();
	}

	@Override
	protected void onStart() {
		if (!isGoOtherView) {
			Utils.checkUploadCard(this);
		}
		isGoOtherView=false;
		super.onStart();
	}

	private void initCardRecog() {
		globalApplication = (GlobalApplication) this.getApplicationContext();
		recogResult = globalApplication.getCardRecogResult();
		// Without a result array there is nothing to show, so the screen closes at once.
		if (recogResult == null) {
			finish();
		} else {
			image = BitmapFactory
					.decodeFile(getFilesDir() + "/card.jpg");
			if (image == null) {
				Utils.displayBugMessageAndExit(this,
						getResources().getString(R.string.image_load_failed));
			} else {
				pictureWidth = image.getWidth();
				pictureHeight = image.getHeight();
				setOcrImage();
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Runs on the UI thread, so isAnswered needs no locking between the
						// recognition message and the watchdog message.
						if (Thread.currentThread().isInterrupted()) {
							return;
						}
						switch (msg.what) {
						case 1:
							// Recognition and the watchdog both answer; the first answer stands.
							if (isAnswered) {
								break;
							}
							isAnswered = true;
							resultList = (ArrayList<String>) msg.obj;
							// Fewer than two entries means not one full pair. This covers null
							// from a failed recognize and the watchdog's empty list, and both show
							// the tip and then leave.
							if (resultList == null || resultList.size() < 2) {
								showTip();
							} else {
								init(resultList);
							}
							break;
						case 2:
							isTipShow = false;
							onBackPressed();
							break;
						}

					}
				};
				loadingDialog = ProgressDialog.show(CardRecgResultActivity.this,
						"", getString(R.string.card_recognizing_info), true);
				loadingDialog.show();
				// The finally block makes sure message 1 is sent even if recognize throws, with
				// list still null in that case.
				new Thread(new Runnable() {

					@Override
					public void run() {
						ArrayList<String> list = null;
						try {
							list = recognize();
						} finally {
							loadingDialog.dismiss();
							Message message = new Message();
							message.what = 1;
							message.obj = list;
							handler.sendMessage(message);
						}
					}

				}).start();
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Sends an empty result only if the dialog is still showing, which
							// means recognition has not answered; isAnswered then drops the real
							// result if it comes later.
							Thread.sleep(18000);// 18秒自动消失
							if (loadingDialog.isShowing()) {
								loadingDialog.dismiss();
								Message message = new Message();
								message.what = 1;
								message.obj = new ArrayList<String>();
								handler.sendMessage(message);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Reads resultList as flat pairs [type, text, ...]. Example: [typeName[0], "Li ", typeName[2],
	 * "Manager"] adds a name row "Li" and a title-slot row "Manager". Rows are added in typeName
	 * order, not recognition order.
	 */
	private void init(ArrayList<String> resultList) {
		int j;

		String sName = "";
		for (j = 0; j + 1 < resultList.size(); j = j + 2) {
			if (typeName
					.get(0)
					.equals(resultList.get(j))
					|| typeName
							.get(1)
							.equals(resultList.get(j))) {
				sName += resultList.get(j + 1).trim() + "\n";
			}
		}

		// The name row is always added first, even when empty. Several names are joined with
		// newlines, and the substring drops the final newline.
		Map<String, Object> mapName = new HashMap<String, Object>();
		mapName.put("key", getResources().getString(R.string.name));
		mapName.put(
				"value",
				sName.substring(0,
						sName.lastIndexOf("\n") == -1 ? 0 : sName.lastIndexOf("\n")));
		GlobalApplication.typeList.add(mapName);

		// typeName index 2 always gives at least one row, with an empty value if none was found,
		// so typeList has at least two rows after init.
		ArrayList<String> sPosi = new ArrayList<String>();
		for (j = 0; j + 1 < resultList.size(); j = j + 2) {
			if (typeName
					.get(2)
					.equals(resultList.get(j))) {
				sPosi.add(resultList.get(j + 1).trim());
			}
		}

		if (sPosi.size() == 0) {
			Map<String, Object> mapPosi = new HashMap<String, Object>();
			mapPosi.put("key", typeName.get(2));
			mapPosi.put("value", "");
			GlobalApplication.typeList.add(mapPosi);
		} else {
			for (String posi : sPosi) {
				Map<String, Object> mapPosi = new HashMap<String, Object>();
				mapPosi.put("key", typeName.get(2));
				mapPosi.put("value", posi);
				GlobalApplication.typeList.add(mapPosi);
			}
		}

		int i;
		// Indices 3 to 14 each add one row per match; a type found twice gives two rows.
		for (i = 3; i < 15; i++) {

			for (j = 0; j + 1 < resultList.size(); j = j + 2) {
				if (typeName
						.get(i)
						.equals(resultList.get(j))) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("key", typeName.get(i));
					map.put("value", resultList.get(j + 1).trim());
					GlobalApplication.typeList.add(map);
				}
			}
		}

		// merge all address entries into the first one
		int posi = -1;
		// Only the first address row is kept, and later ones add their text after a newline.
		// Example: addresses at rows 4 and 5 become "A\nB" at row 4, and row 5 is removed.
		StringBuffer valueBuffer = new StringBuffer();
		for (i = 0; i < GlobalApplication.typeList.size(); i++) {
			if (GlobalApplication.typeList
					.get(i)
					.get("key")
					.equals(getResources().getString(R.string.address))) {
				posi = i;
				valueBuffer.append(GlobalApplication.typeList.get(i)
						.get("value"));
				break;
			}
		}

		if (posi != -1) {
			for (j = posi + 1; j < GlobalApplication.typeList.size(); j++) {
				if (GlobalApplication.typeList
						.get(j)
						.get("key")
						.equals(getResources().getString(R.string.address))) {
					valueBuffer.append("\n"
							+ GlobalApplication.typeList.get(j)
									.get("value"));
					GlobalApplication.typeList.remove(j);
					// Steps back after remove because the following row has shifted into index j.
					j--;
				}
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("key",
					getResources().getString(R.string.address));
			map.put("value", valueBuffer.toString());
			GlobalApplication.typeList.set(posi, map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Disables the three controls so the user cannot act during the tip. After 1.5 seconds message
	 * 2 clears isTipShow and leaves the screen.
	 */
	private void showTip() {
		saveToContactImageView.setClickable(false);
		cardBackImageView.setClickable(false);
		contactEditView.setClickable(false);
		tipLayout.setVisibility(View.VISIBLE);
		isTipShow = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);

			}
		}).start();
	}

	@Override
	protected void onResume() {
		// Refreshes after the editor may have changed the shared typeList.
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	private void setOcrImage() {
		// One byte per pixel, row by row, reading one row of ints at a time. The weights add up to
		// 128, so >>7 divides by 128: white gives 255*128>>7 = 255, stored in a signed byte.
		byte[] buffer = new byte[pictureWidth * pictureHeight];
		int[] pixels = new int[pictureWidth];
		int offset = 0;
		for (int i = 0; i < pictureHeight; i++) {
			image.getPixels(pixels, 0, pictureWidth, 0, i, pictureWidth, 1);
			for (int j = 0; j < pixels.length; j++) {
				buffer[offset + j] = (byte) ((Color.red(pixels[j]) * 38
						+ Color.green(pixels[j]) * 75 + Color.blue(pixels[j])
						* 15) >> 7); // weighted RGB to grayscale
			}
			offset += pictureWidth;
		}
		NativeLib.OcrSetImage(buffer, pictureWidth, pictureHeight);
	}

	/**
	 * A nonzero native return gives null. Otherwise the first resSize entries of recogResult are
	 * mapped through findWClass to recog_result_type, unmatched classes and "Unsupport" types are
	 * skipped, and the rest are emitted as flat [type, text] pairs.
	 */
	public ArrayList<String> recognize() {
		ArrayList<String> resultList = null;
		int flag;
		flag = NativeLib.CardRecogRegion(NativeLib.TH_LANGUAGE_SCHINESE,
				recogResult);
		if (flag != 0) {
			resultList = null;
		} else {
			int tot = NativeLib.resSize;
			resultList = new ArrayList<String>();
			String[] type;
			for (int i = 0; i < tot; i++) {
				type = getResources().getStringArray(R.array.recog_result_type);
				int num = findWClass(recogResult[i].wClass);
				if (num != -1) {
					String recognizedText = String
							.valueOf(recogResult[i].String);

					if (!type[num].equals("Unsupport")) {
						resultList.add(type[num]);
						resultList.add(recognizedText);
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Maps a single-bit class value 2^n to n for n from 0 to 14, e.g. 256 gives 8; any other
	 * value, including combined bits, gives -1.
	 */
	private int findWClass(int wclass) {
		int result;

		switch (wclass) {
		case 1:
			result = 0;
			break;
		case 2:
			result = 1;
			break;
		case 4:
			result = 2;
			break;
		case 8:
			result = 3;
			break;
		case 16:
			result = 4;
			break;
		case 32:
			result = 5;
			break;
		case 64:
			result = 6;
			break;
		case 128:
			result = 7;
			break;
		case 256:
			result = 8;
			break;
		case 512:
			result = 9;
			break;
		case 1024:
			result = 10;
			break;
		case 2048:
			result = 11;
			break;
		case 4096:
			result = 12;
			break;
		case 8192:
			result = 13;
			break;
		case 16384:
			result = 14;
			break;
		default:
			result = -1;
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.edit) {
			// Emptied so the editor starts from typeList alone.
			GlobalApplication.contact_oldList.clear();
			isGoOtherView = true;
			Intent intent = new Intent(this, ContactEditActivity.class);
			Bundle extras = new Bundle();
			extras.putInt("focusPosition", -1);
			extras.putInt("position", -1);
			intent.putExtras(extras);
			startActivity(intent);
		} else if (v.getId() == R.id.card_back) {
			onBackPressed();
		} else if (v.getId() == R.id.save_to_contact) {
			// && binds tighter than ||, so this is true for an empty list, one empty row, or two
			// empty rows. Since init always adds the name row and the index-2 row, an empty
			// recognition gives exactly the two-empty-row case.
			if (GlobalApplication.typeList.size() == 0
					|| GlobalApplication.typeList.size() == 1
					&& GlobalApplication.typeList.get(0).get("value")
							.equals("")
					|| GlobalApplication.typeList.size() == 2
					&& GlobalApplication.typeList.get(0).get("value")
							.equals("")
					&& GlobalApplication.typeList.get(1).get("value")
							.equals("")) {
				Toast.makeText(
						CardRecgResultActivity.this,
						getResources().getString(R.string.contact_save_fail),
						Toast.LENGTH_LONG).show();
			} else {
				if (insertContact()) {
					showSaveDialog();
				} else {
					Toast.makeText(CardRecgResultActivity.this,
							getResources().getString(R.string.contact_save_fail),
							Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	private void showSaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mess_sure);
		builder.setMessage(R.string.cardcode_saved);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * Swallows back while the tip is up, so only message 2 closes the screen then.
	 */
	@Override
	public void onBackPressed() {
		if (!isTipShow) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Frees the bitmap's pixel memory at once instead of waiting for collection.
		if (image != null && !image.isRecycled()) {
			image.recycle();
			image = null;
		}
		java.lang.System.gc();
		super.onDestroy();
	}

	// 添加数据到通讯录
	private boolean insertContact() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		int rawContactInsertIndex = 0;
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		// Gathers values that go into the single Organization and StructuredPostal rows instead of
		// separate rows.
		HashMap<String, String> organization_address = new HashMap<String, String>();
		for (Map<String, Object> map : GlobalApplication.typeList) {
			addContact(ops, map, rawContactInsertIndex, organization_address);
		}

		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(StructuredName.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
						organization_address.get("company"))
				.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
						ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
				.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
						organization_address.get("title"))
				.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
						organization_address.get("department")).build());

		// postal
		ops.add(
				ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(StructuredName.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
								organization_address.get("address"))
						.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
								organization_address.get("zipcode"))
						.withValue(
								ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
								ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
						.build());

		// 添加联系人数据
		try {
			// The whole batch is sent in one call. Any failure returns false, and onClick then
			// shows the failure toast instead of the saved dialog.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The name row is matched by the name string. Other rows go by typeName.indexOf(key): 5, 6 and
	 * 7 become mobile, work and work-fax phones, 8 email, 9 and 10 IM, 12 website and 14 note.
	 * Keys 2, 3, 4, 11 and 13 go into the map, where a later row with the same key replaces an
	 * earlier one. Unknown keys give -1 and hit default.
	 */
	private void addContact(ArrayList<ContentProviderOperation> operationList,
			Map<String, Object> contactMapRaw, int rawContactInsertIndex,
			HashMap<String, String> organization_address) {
		if (contactMapRaw.get("key").equals(getResources()
				.getString(R.string.name))) {
			operationList
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(StructuredName.RAW_CONTACT_ID,
									rawContactInsertIndex)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									contactMapRaw.get("value"))
							.build());
		} else {
			int typeindex = typeName.indexOf(contactMapRaw
					.get("key"));

			switch (typeindex) {

			// 邮箱
			case 8:
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Email.DATA,
										contactMapRaw.get("value"))
								.withValue(
										ContactsContract.CommonDataKinds.Email.TYPE,
										ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
				break;
			// 公司
			case 3:
				organization_address.put("company",
						(String) contactMapRaw.get("value"));
				break;
			case 6:
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
										contactMapRaw.get("value"))
								.withValue(
										ContactsContract.CommonDataKinds.Phone.TYPE,
										ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
								.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "")
								.build());
				break;
			// 部门
			case 4:
				organization_address.put("department",
						(String) contactMapRaw.get("value"));
				break;
			// 传真
			case 7:
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
										contactMapRaw.get("value"))
								.withValue(
										ContactsContract.CommonDataKinds.Phone.TYPE,
										ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
								.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "")
								.build());
				break;

			// 职位
			case 2:
				organization_address.put("title",
						(String) contactMapRaw.get("value"));
				break;

			// 备注
			case 14:
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
										contactMapRaw.get("value"))
								.build());
				break;

			case 5:
				operationList
						.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
										contactMapRaw.get("value"))
								.withValue(
										ContactsContract.CommonDataKinds.Phone.TYPE,
										ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
								.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "")
								.build());
				break;

			// 地址
			case 11:
				organization_address.put("address",
						(String) contactMapRaw.get("value"));
				break;

			// 邮编
			case 13:
				organization_address.put("zipcode",
						(String) contactMapRaw.get("value"));
				break;

			// 网址
			case 12:
				operationList
						.add(ContentProviderOperation
								.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										android.provider.ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Website.DATA,
										contactMapRaw.get("value"))
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Website.TYPE,
										android.provider.ContactsContract.CommonDataKinds.Website.TYPE_WORK)
								.build());
				break;
			// QQ
			case 9:
				operationList
						.add(ContentProviderOperation
								.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										android.provider.ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Im.DATA,
										contactMapRaw.get("value"))
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Im.TYPE,
										android.provider.ContactsContract.CommonDataKinds.Im.TYPE_WORK)
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL,
										android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ)
								.build());
				break;
			// MSN
			case 10:
				operationList
						.add(ContentProviderOperation
								.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(StructuredName.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										android.provider.ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Im.DATA,
										contactMapRaw.get("value"))
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Im.TYPE,
										android.provider.ContactsContract.CommonDataKinds.Im.TYPE_WORK)
								.withValue(
										android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL,
										android.provider.ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN)
								.build());
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Focuses the tapped row in the editor; position -1 is passed, as the edit button also
		// does.
		GlobalApplication.contact_oldList.clear();
		isGoOtherView = true;
		Intent intent = new Intent(this, ContactEditActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("focusPosition", position);
		extras.putInt("position", -1);
		intent.putExtras(extras);
		startActivity(intent);
	}
}
