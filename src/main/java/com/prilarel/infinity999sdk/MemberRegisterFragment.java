/*
 * Registers a new member from a username and a password typed twice, then signs them in with the
 * returned session, much as the login screen does. The register button checks the fields in order:
 * username empty or short, password empty or short, re-entered password empty or short, then
 * equality. The first failing check stops the click with one alert. Passing input starts
 * UserRegisterRequestAsyncTask, which shows the shared loading dialog and calls
 * Connection.userRegister; its listener passes the BasicData or the error to a
 * UserRegisterResultAsyncTask. That task stores the token, user ID and login mode on success, then
 * dismisses the dialog and either passes the BasicData to MainTransActivity or shows the error
 * text.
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

public class MemberRegisterFragment extends Fragment {
    /**
     * These boxes are read again inside UserRegisterRequestAsyncTask.doInBackground, so the values
     * sent are those the boxes hold when the task runs.
     */
    private EditText usernameTextBox;
    private EditText passwordTextBox;
    /**
     * This box is only compared with the password on the UI thread; it is never sent in the
     * request.
     */
    private EditText reEnterPasswordTextBox;

    /**
     * UserRegisterRequestAsyncTask shows this dialog and UserRegisterResultAsyncTask dismisses it;
     * it exists only after onCreateView has run.
     */
    private LoadingDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.in_fragment_member_register, container, false);
        Button backButton = (Button) rootView.findViewById(R.id.backButton);
        usernameTextBox = (EditText) rootView.findViewById(R.id.usernameTextBox);
        passwordTextBox = (EditText) rootView.findViewById(R.id.passwordTextBox);
        reEnterPasswordTextBox = (EditText) rootView.findViewById(R.id.reEnterPasswordTextBox);
        Button memberRegisterButton = (Button) rootView.findViewById(R.id.memberRegisterButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen on the back stack without sending anything.
                getFragmentManager().popBackStack();
            }
        });

        memberRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before any branch, so it is gone whether an alert or the
                // loading dialog follows.
                KeyboardManager.hideKeyboard(getActivity(), passwordTextBox);
                if (usernameTextBox.getText().toString() != null && usernameTextBox.getText().toString().length() > 0) {
                    // The test is strictly less than, so a name exactly MIN_INPUT_LENGTH chars
                    // long passes and one char shorter gets this alert.
                    if (usernameTextBox.getText().toString().length() < GlobalLogic.MIN_INPUT_LENGTH)
                        GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransUsernameNotEnough), getString(R.string.codeTransOk));
                    else {
                        if (passwordTextBox.getText().toString() != null && passwordTextBox.getText().toString().length() > 0) {
                            if (passwordTextBox.getText().toString().length() < GlobalLogic.MIN_INPUT_LENGTH)
                                GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransPasswordNotEnough), getString(R.string.codeTransOk));
                            else {
                                // The re-entered copy gets the same empty and length checks as the
                                // password before any comparison, so a short re-entry reports its
                                // own message rather than a mismatch.
                                if (reEnterPasswordTextBox.getText().toString() != null && reEnterPasswordTextBox.getText().toString().length() > 0) {
                                    if (reEnterPasswordTextBox.getText().toString().length() < GlobalLogic.MIN_INPUT_LENGTH)
                                        GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransReEnterPasswordNotEnough), getString(R.string.codeTransOk));
                                    else {
                                        // String.equals is exact and case-sensitive, so "Secret1"
                                        // and "secret1" count as a mismatch.
                                        if (passwordTextBox.getText().toString().equals(reEnterPasswordTextBox.getText().toString())) {
                                            // Each valid click builds a new task, because an
                                            // AsyncTask instance can be executed only once; the ""
                                            // argument is never read.
                                            UserRegisterRequestAsyncTask user_regis_req_task = new UserRegisterRequestAsyncTask();
                                            user_regis_req_task.execute("");
                                        } else {
                                            GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransBothPasswordNotMatch), getString(R.string.codeTransOk));
                                            // On a mismatch both password boxes are cleared so the
                                            // user types both again, while the username is kept.
                                            passwordTextBox.setText("");
                                            reEnterPasswordTextBox.setText("");
                                        }
                                    }
                                } else
                                    GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransWrongData), getString(R.string.codeTransReEnterPasswordEmpty), getString(R.string.codeTransOk));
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
        return MemberRegisterFragment.class.getSimpleName();
    }

    /**
     * This is the first stage: onPreExecute shows the loading dialog and doInBackground issues the
     * register call. Its 0L result is unused and onPostExecute is empty; the reply is handled only
     * by the listener, which starts the second stage.
     */
    private class UserRegisterRequestAsyncTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Long doInBackground(String... message) {
            // Only the username, the password and the game ID from ConnectionSecret go into the
            // request.
            Connection.userRegister(usernameTextBox.getText().toString(), passwordTextBox.getText().toString(), ConnectionSecret.getGameID(), new ConnectionListener() {
                @Override
                public void onConnectionSuccess(String request_url, Object result) {
                    // The cast assumes userRegister delivers BasicData on success.
                    BasicData item = (BasicData) result;
                    GlobalLogic.printLogBasicSuccess(getClassName(), "UserRegister", Info.LoginMode.INFINITY999_LOGIN_MODE, request_url, item);
                    // Each outcome gets its own result task, built with exactly one of BasicData
                    // or ConnectionErrorData; which one decides the branch in onPostExecute.
                    UserRegisterResultAsyncTask user_regis_res_task = new UserRegisterResultAsyncTask(item);
                    user_regis_res_task.execute("");
                }

                @Override
                public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionErrorCase error_case) {
                    GlobalLogic.printLogBasicFailure(getClassName(), "UserRegister", Info.LoginMode.INFINITY999_LOGIN_MODE, request_url, error, error_case);
                    UserRegisterResultAsyncTask user_regis_res_task = new UserRegisterResultAsyncTask(error);
                    user_regis_res_task.execute("");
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
    private class UserRegisterResultAsyncTask extends AsyncTask<String, Integer, Long> {
        private BasicData basicData;
        private ConnectionErrorData errorData;

        public UserRegisterResultAsyncTask(BasicData basic_data) {
            this.basicData = basic_data;
        }

        public UserRegisterResultAsyncTask(ConnectionErrorData error_data) {
            this.errorData = error_data;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... message){
            // The session is saved only on success and only while the fragment is attached, since
            // the save calls need the activity as context.
            if (basicData != null && getActivity() != null) {
                GlobalLogic.saveInfinity999_LoginToken(getActivity(), basicData.token);
                GlobalLogic.saveInfinity999_UserID(getActivity(), basicData.user_id);
                // The login mode is saved as the same INFINITY999_LOGIN_MODE the login screen
                // uses, so a new registration leaves the same stored session as a login.
                GlobalLogic.saveInfinity999_LoginMode(getActivity(), Info.LoginMode.INFINITY999_LOGIN_MODE);
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
        }

        @Override
        protected void onPostExecute(Long result) {
            // A reply that comes after this screen was recreated or closed is dropped.
            if (getActivity() == null) {
                return;
            }
            // If both fields are null, for example a success with a null result, neither branch
            // runs and the loading dialog stays on screen.
            if(basicData != null){
                // Unlike the login screen, the success callback also receives the whole BasicData
                // along with its token and user ID.
                loadingDialog.dismiss();
                ((MainTransActivity)getActivity()).MemberRegisterFragment_MemberRegisterSuccess(basicData, basicData.token, Info.LoginMode.INFINITY999_LOGIN_MODE, basicData.user_id, null);
            }
            else if(errorData != null) {
                loadingDialog.dismiss();
                // The dialog is dismissed first, so only the alert with the error_text sent back
                // remains.
                GlobalLogic.showSimpleAlertDialog(getActivity(), getString(R.string.codeTransMemberRegisterFailureTitle), errorData.error_text, getString(R.string.codeTransOk));
            }
        }
    }
}
