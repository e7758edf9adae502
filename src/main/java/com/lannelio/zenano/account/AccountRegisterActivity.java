/*
 * Collects registration details, checks them, sends them on a background task, and opens the login
 * screen on success. Some choices live in view tags instead of fields: the policy TextView's tag
 * holds agreement as 0/1, the male TextView's tag holds the gender, and the birthday TextView's
 * tag holds the picked Date. onClick sends taps to the toggles, the date picker or signup. signup
 * runs checkInputRule before reading the form. SignupTask parses the numbers off the UI thread and
 * turns the returned code into an outcome in onPostExecute.
 */
package com.lannelio.zenano.account;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.zenano.LearnMoreActivity;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.R;

import java.util.Calendar;
import java.util.Date;

public class AccountRegisterActivity extends ModeActivity implements View.OnClickListener{
	EditText mEditTextUserName;
	EditText mEditTextPassword;
	EditText mEditTextEmail;
	EditText mEditTextHeight;
	EditText mEditTextWeight;
	TextView mTextViewBirthday;
	TextView mTextViewMale;
	TextView mTextViewFemale;
	TextView mTextViewPolicy;
	LayoutInflater mInflater;
	/**
	 * Account configuration taken from the application; SignupTask writes the new user name and
	 * password into it after a successful signup.
	 */
	AccountConf mDoc;
	
	Drawable mUnselected;
	Drawable mSelected;
	Drawable mChecked;
	Drawable mUnchecked;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register_layout);
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mEditTextUserName = (EditText)findViewById(R.id.editTextUserName);
		mEditTextPassword = (EditText)findViewById(R.id.editTextPassword);
		mEditTextEmail = (EditText)findViewById(R.id.editTextEmail);
		mEditTextHeight = (EditText)findViewById(R.id.editTextHeight);
		mEditTextWeight = (EditText)findViewById(R.id.editTextWeight);
		
		mTextViewBirthday = (TextView)findViewById(R.id.editTextBirthday);
		mTextViewMale = (TextView)findViewById(R.id.textViewMale);
		mTextViewFemale = (TextView)findViewById(R.id.textViewFemale);
		mTextViewPolicy = (TextView)findViewById(R.id.textViewPolicy);
		// Starts at 0 (not agreed), so checkInputRule rejects signup until the policy row has been
		// tapped an odd number of times.
		mTextViewPolicy.setTag(0);
		mTextViewPolicy.setOnClickListener(this);
		
		mTextViewBirthday.setOnClickListener(this);
		mTextViewMale.setOnClickListener(this);
		mTextViewFemale.setOnClickListener(this);
		// Gender defaults to 1 (male) in this tag, so signup sends 1 if neither option is tapped.
		mTextViewMale.setTag(1);
		
		// Defaults to the current date, and signup reads this tag, so a birthday that was never
		// picked is sent as today.
		mTextViewBirthday.setTag(new Date());
		
		mUnselected = getResources().getDrawable(R.drawable.radio_off);
		mSelected = getResources().getDrawable(R.drawable.radio_on);
		mChecked= getResources().getDrawable(R.drawable.check_box_on);
		mUnchecked= getResources().getDrawable(R.drawable.check_box_off);
		
		mDoc = mApp.getAccountConf();
		TextView tv = (TextView)findViewById(R.id.textViewTitle);
		tv.setText(R.string.app_name);
		findViewById(R.id.buttonRegister).setOnClickListener(this);
		
		findViewById(R.id.imageViewLeft).setOnClickListener(this);
		findViewById(R.id.imageViewRight).setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onClick(View v) {
		int rid = v.getId();
		switch(rid){
		case R.id.textViewMale:
		case R.id.textViewFemale:
			selectGender(rid);
			break;
		case R.id.editTextBirthday:
			selectDate();
			break;
		case R.id.textViewPolicy:
			checkPolicy();
			break;
		case R.id.buttonRegister:
			signup();
			break;
		case R.id.imageViewLeft:
			startMainActvity(-1);
			break;
		case R.id.imageViewRight:
			Intent intent = new Intent(this, LearnMoreActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Flips the agreement flag in the policy tag between 0 and 1 and shows the matching check box
	 * icon on the left.
	 */
	private void checkPolicy(){
		int check = (Integer)mTextViewPolicy.getTag();
		if(1 == check){
			check = 0;
		}else{
			check = 1;
		}
		mTextViewPolicy.setTag(check);
		if(1 == check){
			mTextViewPolicy.setCompoundDrawablesWithIntrinsicBounds(mChecked, null, null, null);
		}else{
			mTextViewPolicy.setCompoundDrawablesWithIntrinsicBounds(mUnchecked, null, null, null);
		}
	}
	
	/**
	 * Only the male view's tag records the choice (1 male, 0 female); the female view's tag is not
	 * used. The two radio icons are swapped so that one of them looks selected.
	 */
	private void selectGender(int id){
		if(R.id.textViewMale == id){
			mTextViewMale.setTag(1);
			mTextViewMale.setCompoundDrawablesWithIntrinsicBounds(mSelected, null, null, null);
			mTextViewFemale.setCompoundDrawablesWithIntrinsicBounds(mUnselected, null, null, null);
		}else{
			mTextViewMale.setTag(0);
			mTextViewMale.setCompoundDrawablesWithIntrinsicBounds(mUnselected, null, null, null);
			mTextViewFemale.setCompoundDrawablesWithIntrinsicBounds(mSelected, null, null, null);
		}
	}
	
	/**
	 * The picker opens on today's date each time, not on a birthday picked earlier.
	 */
	private void selectDate(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// A fresh Calendar keeps the current time of day, so only year, month and day come
				// from the picker.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date date = cal.getTime();
				String dateFmt = getString(R.string.reminder_item_time_format);
				// Keeps the text before the first space, which cuts a date-and-time pattern down
				// to its date part for display.
				dateFmt = dateFmt.split(" ")[0];
				String dateStr = Utils.parseDateToString(date, dateFmt);
				mTextViewBirthday.setText(dateStr);
				// The tag carries the Date itself for signup; the text is for display only.
				mTextViewBirthday.setTag(date);
			}
			
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dateDialog.show();
	}
	
	/**
	 * A nonzero result from checkInputRule is a string resource id shown as an alert, and nothing
	 * is sent. Otherwise the form is read, a progress dialog opens and SignupTask starts;
	 * onPostExecute closes the dialog.
	 */
	private void signup(){
		int info = checkInputRule();
		if(0 != info){
			Utils.showAlert(this, R.string.app_name, info);
			return;
		}
		String userName = mEditTextUserName.getEditableText().toString();
		String password = mEditTextPassword.getEditableText().toString();
		String email = mEditTextEmail.getEditableText().toString();
		String height = mEditTextHeight.getEditableText().toString();
		String weight = mEditTextWeight.getEditableText().toString();
		Date birthday = (Date)mTextViewBirthday.getTag();
		// 1 = male, 0 = female, as set by selectGender
		int gender = (Integer)mTextViewMale.getTag();
		// checkInputRule saw the trimmed user name and the untrimmed email.
		email = email.trim();
		userName = userName.trim();
		Utils.showProgressDialog(R.string.app_name, R.string.account_register_processing_label, this, null);
		new SignupTask(birthday, gender).execute(userName, password, email, height, weight);
		
	}
	
	/**
	 * Returns 0 when the form passes, or else the string id of the first rule that fails, in this
	 * order: policy agreed, user name present, email contains '@', password present, password
	 * length 6 to 20. For example, a 5-character password gives account_password_min and a
	 * 21-character one gives account_password_max.
	 */
	private int checkInputRule(){
		int ret = 0;
		
		String userName = mEditTextUserName.getEditableText().toString().trim();
		String password = mEditTextPassword.getEditableText().toString();
		String email = mEditTextEmail.getEditableText().toString();
		String passwordConfirm = password;
		
		int check = (Integer)mTextViewPolicy.getTag();
		if(check == 0){
			ret = R.string.account_signup_agree_policy;
		}else if (userName.length() == 0) {
            // With no user name, an empty password as well gets the general rule message instead
            // of the empty-user-name one.
            if (password.length() == 0 && passwordConfirm.length() == 0) {
                ret = R.string.account_register_rule;
            } else {
            	ret = R.string.account_login_emtpy_username;
            }
        } else if(email.indexOf("@") == -1){
        	ret = R.string.account_email_is_needed;
        }else if (password.length() == 0 && passwordConfirm.length() == 0) {
        	ret = R.string.account_password_need;
        }else if(password.length() < 6){
        	ret = R.string.account_password_min;
        }else if(password.length() > 20){
        	ret = R.string.account_password_max;
        } else if (!password.equals(passwordConfirm)) {
        	ret = R.string.account_password_not_match;
        }
		return ret;
		
	}

	
	/**
	 * Signs up off the UI thread. Birthday and gender come in through the constructor, and the
	 * text fields come through execute's params in the order user name, password, email, height,
	 * weight.
	 */
	class SignupTask extends AsyncTask<String, String, Integer>{
		String mUserName;
		String mPassword;
		Date mDate;
		int mGender;
		SignupTask(Date d, int gender){
			mDate = d;
			mGender = gender;
		}
		@Override
		protected Integer doInBackground(String... params) {
			mUserName = params[0];
			mPassword = params[1];
			String email = params[2];
			double height = 0.;
			double weight = 0.;
			// Empty or non-numeric height, such as "" or "abc", falls back to 0.0; weight below is
			// handled the same way.
			try{
				height = Double.parseDouble(params[3]);
			}catch (NumberFormatException e)
			{
			    e.printStackTrace();
			}
			try{
				weight = Double.parseDouble(params[4]);
			}catch (NumberFormatException e)
			{
			    e.printStackTrace();
			}
			// AccountFunc.signup takes height before weight, as the params order does.
			return AccountFunc.signup(mUserName, mPassword, email, height, weight, mDate, mGender, mApp);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Any positive code counts as success: the credentials are stored with -1 as the third
			// value and saved, the login screen opens and this one finishes. 0, -1 and -2 map to
			// user name, network and internal failure messages, and any other code shows the
			// unknown-failure message.
			if(result > 0){
				mDoc.setUserInfo(mUserName, mPassword, -1);
				mDoc.save(mApp);
				Intent intentLogin = new Intent(AccountRegisterActivity.this, AccountLoginActivity.class);
				AccountRegisterActivity.this.startActivity(intentLogin);
				finish();
			}else if(result == 0){
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_check_username);
			}else if(result == -1){
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_internet);
			}else if(result == -2){
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_internal);
			}else{
				Utils.showAlert(AccountRegisterActivity.this, R.string.app_name, R.string.account_register_fail_unknown);
			}
			// Reached in every branch, so the progress dialog opened by signup always closes.
			Utils.dismissProgressDialog();
		}
	}
	
	class PasswordTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	}

}
