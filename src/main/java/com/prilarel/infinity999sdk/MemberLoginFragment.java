/*
 * Collects a username and password, checks them on the UI thread, and signs the member in through
 * two chained background tasks. A click on the login button checks the fields in order (username
 * empty, username too short, password empty, password too short) and shows one alert for the first
 * failure. Only input that passes all four checks starts LoginRequestAsyncTask, which shows the
 * shared loading dialog and calls Connection.userLogin. The listener of that call wraps either the
 * BasicData or the error in a LoginResultAsyncTask, which stores the session and then either hands
 * the token to MainTransActivity or shows the error text.
 */
package com.prilarel.infinity999sdk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Utility.KeyboardManager;
import com.prilarel.infinity999sdk.Utility.LoadingDialog;

public class MemberLoginFragment extends Fragment {
    /**
     * These boxes are read again inside LoginRequestAsyncTask.doInBackground, so the request sends
     * what they hold when the task runs, not a copy taken at the click.
     */
    private EditText usernameTextBox;
    private EditText passwordTextBox;

    /**
     * LoginRequestAsyncTask shows this dialog and LoginResultAsyncTask dismisses it; it is created
     * in onCreateView, so both tasks rely on the view having been built first.
     */
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.in_fragment_member_login, container, false);
        Button backButton = (Button) rootView.findViewById(R.id.backButton);
        usernameTextBox = (EditText) rootView.findViewById(R.id.usernameTextBox);
        passwordTextBox = (EditText) rootView.findViewById(R.id.passwordTextBox);
        Button memberLoginButton = (Button) rootView.findViewById(R.id.memberLoginButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen on the back stack without sending anything.
                getFragmentManager().popBackStack();
            }
        });

        memberLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before any branch, so it is gone whether an alert or the
                // loading dialog follows.
                KeyboardManager.hideKeyboard(getActivity(), passwordTextBox);
                if (usernameTextBox.getText().toString() != null && usernameTextBox.getText().toString().length() > 0) {
                    // The test is strictly less than, so a name exactly MIN_INPUT_LENGTH chars
                    // long passes and one char shorter gets this alert.
                    if (usernameTextBox.getText().toString().length() < GlobalLogic.MIN_INPUT_LENGTH) {
                        GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransUsernameNotEnough), getString(R.string.codeTransOk));
                    }
                    else {
                        // Password checks run only after the username has passed, so each click
                        // shows at most one alert.
                        if (passwordTextBox.getText().toString() != null && passwordTextBox.getText().toString().length() > 0) {
                            if (passwordTextBox.getText().toString().length() < GlobalLogic.MIN_INPUT_LENGTH)
                                GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransPasswordNotEnough), getString(R.string.codeTransOk));
                            else {
                                // Each valid click builds a new task, because an AsyncTask
                                // instance can be executed only once; doInBackground never reads
                                // the "" argument.
                                LoginRequestAsyncTask login_req_task = new LoginRequestAsyncTask();
                                login_req_task.execute("");
                            }
                        }
                        else
                            GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransPasswordEmpty), getString(R.string.codeTransOk));
                    }
                }
                else
                    GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransUsernameEmpty), getString(R.string.codeTransOk));
            }
        });

        // The dialog is built once per view creation with the activity as context, and both tasks
        // reuse it.
        loadingDialog = new LoadingDialog(getActivity(), getString(R.string.codeTransLoadingTitle), getString(R.string.codeTransLoadingMessage));

        return rootView;
    }

    private String getClassName() {
        return MemberLoginFragment.class.getSimpleName();
    }

    /**
     * This is the first stage: onPreExecute shows the loading dialog and doInBackground issues the
     * login call. Its 0L result is unused and onPostExecute is empty; the reply is handled only by
     * the listener, which starts the second stage.
     */
    private class LoginRequestAsyncTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Long doInBackground(String... message) {
            Connection.userLogin(usernameTextBox.getText().toString(), passwordTextBox.getText().toString(), ConnectionSecret.getGameID(), new ConnectionListener() {
                @Override
                public void onConnectionSuccess(String request_url, Object result) {
                    // The cast assumes userLogin delivers BasicData on success.
                    BasicData item = (BasicData) result;
                    GlobalLogic.printLogBasicSuccess(getClassName(), "UserLogin", Info.LoginMode.INFINITY999_LOGIN_MODE, request_url, item);
                    // Each outcome gets its own result task, built with exactly one of BasicData
                    // or ConnectionErrorData; which one decides the branch in onPostExecute.
                    LoginResultAsyncTask login_res_task = new LoginResultAsyncTask(item);
                    login_res_task.execute("");
                }

                @Override
                public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionErrorCase error_case) {
                    GlobalLogic.printLogBasicFailure(getClassName(), "UserLogin", Info.LoginMode.INFINITY999_LOGIN_MODE, request_url, error, error_case);
                    LoginResultAsyncTask login_res_task = new LoginResultAsyncTask(error);
                    login_res_task.execute("");
                }
            });

            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }

    /**
     * This is the second stage. The constructor that ran sets one field and the other stays null;
     * doInBackground saves the session off the UI thread, and onPostExecute then updates the
     * screen.
     */
    private class LoginResultAsyncTask extends AsyncTask<String, Integer, Long> {
        private BasicData basicData;
        private ConnectionErrorData errorData;

        public LoginResultAsyncTask(BasicData basic_data) {
            this.basicData = basic_data;
        }

        public LoginResultAsyncTask(ConnectionErrorData error_data) {
            this.errorData = error_data;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... message){
            // The session is saved only on success and only while the fragment is attached, since
            // the save calls need the activity as context.
            if(basicData != null && getActivity() != null) {
                GlobalLogic.saveInfinity999_LoginToken(getActivity(), basicData.token);
                GlobalLogic.saveInfinity999_UserID(getActivity(), basicData.user_id);
                // Token, user ID and mode are saved before onPostExecute runs, so they are already
                // stored when MainTransActivity is told of the login.
                GlobalLogic.saveInfinity999_LoginMode(getActivity(), Info.LoginMode.INFINITY999_LOGIN_MODE);
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            // A reply that comes after this screen was recreated or closed is dropped.
            if (getActivity() == null) {
                return;
            }
            // If both fields are null, for example a success with a null result, neither branch
            // runs and the loading dialog stays on screen.
            if(basicData != null) {
                loadingDialog.dismiss();
                ((MainTransActivity)getActivity()).MemberLoginFragment_MemberLoginSuccess(basicData.token, Info.LoginMode.INFINITY999_LOGIN_MODE, basicData.user_id, null);
            }
            else if(errorData != null) {
                loadingDialog.dismiss();
                // The dialog is dismissed first, so only the alert with the error_text sent back
                // remains.
                GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransMemberLoginFailureTitle), errorData.error_text, getString(R.string.codeTransOk));
            }
        }
    }
}
