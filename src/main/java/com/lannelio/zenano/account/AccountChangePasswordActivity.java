/*
 * Lets the user change the account password. onCreate binds four fields, prefills the name from
 * the ACCOUNT_NAME extra and attaches one watcher to all four. Each keystroke then reruns
 * checkInputRule, which writes the first failing rule, or a "matches" hint, into the hint view.
 * Pressing the button runs the same check; on failure it shows an alert, otherwise it starts
 * ChangePasswordTask under a progress dialog. On success the new password is stored in AccountConf
 * with the existing uid and saved, and the screen closes.
 */
package com.lannelio.zenano.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.Utils;
import com.lannelio.zenano.ModeActivity;
import com.lannelio.zenano.R;

public class AccountChangePasswordActivity extends ModeActivity implements
        View.OnClickListener {
    /**
     * Intent extra key; AccountActivity puts the current user name under it.
     */
    public static String ACCOUNT_NAME = "ACCOUNT_NAME";
    EditText mEditTextPassword;
    EditText mEditTextPasswordConfirm;
    EditText mEditTextOriginPassword;
    EditText mEditTextUserName;
    TextView mTextViewHint;
    LayoutInflater mInflater;

    AccountConf mDoc;

    /**
     * One watcher instance is shared by all four fields.
     */
    TextWatcher mTextWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_change_password_layout);
        initTitle(R.string.account_change_password_label);

        Intent intent = getIntent();
        String name = intent.getStringExtra(
                AccountChangePasswordActivity.ACCOUNT_NAME);

        mInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mEditTextUserName = (EditText) this.findViewById(R.id.editTextUserName);
        mEditTextPassword = (EditText) this.findViewById(R.id.editTextPassword);
        mEditTextPasswordConfirm = (EditText) this.findViewById(R.id.editTextPasswordConfirm);
        mEditTextOriginPassword = (EditText) this.findViewById(R.id.editTextOriginPassword);
        this.findViewById(R.id.buttonChangePassword).setOnClickListener(this);
        mTextViewHint = (TextView) this.findViewById(R.id.textViewHint);
        mDoc = mApp.getAccountConf();

        // add watcher
        mTextWatcher = new PasswordTextWatcher();
        mEditTextUserName.addTextChangedListener(mTextWatcher);
        mEditTextPassword.addTextChangedListener(mTextWatcher);
        mEditTextPasswordConfirm.addTextChangedListener(mTextWatcher);
        mEditTextOriginPassword.addTextChangedListener(mTextWatcher);

        // The watchers are already attached, so this setText runs checkInputRule once and the hint
        // shows the state straight away.
        if (name != null) {
            mEditTextUserName.setText(name);
        }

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
        int id = v.getId();
        if (id == R.id.buttonChangePassword) {
            changePassword();
        }
    }

    /**
     * Validates first. On success it sends the trimmed name, the current password and the new
     * password to ChangePasswordTask.
     */
    private void changePassword() {
        // Gets 0 or a string resource id, and the id is used directly as the alert text.
        int info = checkInputRule();
        if (info != 0) {
            Utils.showAlert(this, R.string.app_name, info);
        } else {
            String userName = mEditTextUserName.getEditableText().toString();
            String password = mEditTextPassword.getEditableText().toString();
            // checkInputRule does not look at this field, so the current password goes out as
            // typed.
            String passwordOrigin = mEditTextOriginPassword.getEditableText()
                    .toString();
            // The trim comes after validation, so the checks saw the untrimmed name.
            userName = userName.trim();
            Utils.showProgressDialog(R.string.app_name,
                    R.string.account_register_processing_label, this, null);
            // The order must match ChangePasswordTask: [0] name, [1] current password, [2] new password.
            new ChangePasswordTask().execute(
                    new String[]{userName, passwordOrigin, password});
        }
    }

    /**
     * Returns the first rule that fails, in this order: empty name, no '@' in the name, both
     * password fields empty, new password shorter than 6, new password longer than 20,
     * confirmation different. It returns 0 when all pass. For example, "a@b" with "abc12" gives
     * account_password_min, and "abcdef" with an empty confirmation gives
     * account_password_not_match. Length is checked only on the new password; the confirmation
     * only has to be equal to it.
     */
    private int checkInputRule() {
        int ret = 0;
        String userName = mEditTextUserName.getEditableText().toString();
        String password = mEditTextPassword.getEditableText().toString();
        String passwordConfirm = mEditTextPasswordConfirm.getEditableText()
                .toString();
        if (userName.length() == 0) {
            // When nothing has been typed yet, the general rule text is shown instead of a
            // specific error.
            if (password.length() == 0 && passwordConfirm.length() == 0) {
                ret = R.string.account_register_rule;
            } else {
                ret = R.string.account_login_emtpy_username;
            }
        } else if (userName.indexOf("@") == -1) {
            ret = R.string.account_email_is_needed;
        } else if (password.length() == 0 && passwordConfirm.length() == 0) {
            ret = R.string.account_password_need;
        } else if (password.length() < 6) {
            ret = R.string.account_password_min;
        } else if (password.length() > 20) {
            ret = R.string.account_password_max;
        } else if (!password.equals(passwordConfirm)) {
            ret = R.string.account_password_not_match;
        }

        // Each call also updates the hint, including calls made from the watcher.
        if (ret != 0) {
            mTextViewHint.setText(ret);
        } else {
            mTextViewHint.setText(R.string.account_password_matches);
        }
        return ret;
    }

    /**
     * Result codes: >0 success (the account keeps its uid), 0 user name rejected, -1 network
     * failure, -2 internal failure, others unknown.
     */
    class ChangePasswordTask extends AsyncTask<String, String, Integer> {
        /**
         * The request values are kept so onPostExecute can save the name and new password.
         */
        String mUserName;
        String mPassword;
        String mNewPassword;

        @Override
        protected Integer doInBackground(String... params) {
            mUserName = params[0];
            mPassword = params[1];
            mNewPassword = params[2];

            return AccountFunc
                    .changePassword(mUserName, mPassword, mNewPassword, mApp);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result > 0) {
                // password changed
                mDoc.setUserInfo(mUserName, mNewPassword, mDoc.getUid());
                mDoc.save(mApp);
                finish();
            } else if (result == 0) {
                Utils.showAlert(AccountChangePasswordActivity.this,
                        R.string.app_name,
                        R.string.account_register_fail_check_username);
            } else if (result == -1) {
                Utils.showAlert(AccountChangePasswordActivity.this,
                        R.string.app_name,
                        R.string.account_register_fail_internet);
            } else if (result == -2) {
                Utils.showAlert(AccountChangePasswordActivity.this,
                        R.string.app_name,
                        R.string.account_register_fail_internal);
            } else {
                Utils.showAlert(AccountChangePasswordActivity.this,
                        R.string.app_name,
                        R.string.account_register_fail_unknown);
            }
            // Runs on every outcome, including after finish().
            Utils.dismissProgressDialog();
        }

    }

    /**
     * Only onTextChanged acts, and it rechecks all fields, not just the one that changed.
     */
    class PasswordTextWatcher implements TextWatcher {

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
            checkInputRule();
        }

    }

}
