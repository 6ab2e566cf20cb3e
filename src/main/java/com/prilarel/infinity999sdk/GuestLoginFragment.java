/*
 * Runs a guest sign-up as soon as the view is built: it shows a loading dialog and asks the server
 * for a quick registration, and the reply, success or error, is handed to a second task. On
 * success that task decrypts the returned password and saves the token, user ID and login mode
 * through GlobalLogic. It also copies them into fields, then fills the two labels, dismisses the
 * dialog and reports to MainTransActivity. On error it dismisses the dialog and shows an alert
 * whose only button pops the back stack. The start button forwards the kept fields to the
 * activity.
 */
package com.prilarel.infinity999sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prilarel.infinity999sdk.Model.BasicData;
import com.prilarel.infinity999sdk.Model.ConnectionErrorData;
import com.prilarel.infinity999sdk.Model.FBUserData;
import com.prilarel.infinity999sdk.Utility.LoadingDialog;

public class GuestLoginFragment extends Fragment {

    // Global Identity
    private LoadingDialog loadingDialog;
    private TextView usernameLabel;
    private TextView passwordLabel;

    /**
     * Written only by QuickRegisterResultAsyncTask after a successful reply and read by the start
     * button, so they hold null until then.
     */
    private Info.LoginMode login_mode;
    private String user_id;
    private String login_token;
    /**
     * Only ever set to null here, since this screen signs in without Facebook.
     */
    private FBUserData facebook_user;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.in_fragment_guest_login, container, false);
        // Identity
        Button backButton = (Button) rootView.findViewById(R.id.backButton);
        usernameLabel = (TextView) rootView.findViewById(R.id.usernameLabel);
        passwordLabel = (TextView) rootView.findViewById(R.id.passwordLabel);
        Button startGameButton = (Button) rootView.findViewById(R.id.startGameButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        startGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainTransActivity)getActivity()).GuestLoginFragment_StartGameSuccess(login_mode, user_id, facebook_user, login_token);
            }
        });

        // create global object
        loadingDialog = new LoadingDialog(getActivity(), getString(R.string.codeTransLoadingTitle), getString(R.string.codeTransLoadingMessage));

        // send quick register request to server
        QuickRegisterRequestAsyncTask quick_regis_req_task = new QuickRegisterRequestAsyncTask();
        // The string argument is ignored by doInBackground; every call of onCreateView sends a
        // fresh request.
        quick_regis_req_task.execute("");

        return rootView;
    }

    private String getClassName() {
        return GuestLoginFragment.class.getSimpleName();
    }


    /**
     * Only starts the request; the reply is handled in the listener, which hands it to
     * QuickRegisterResultAsyncTask, so this task's return value and onPostExecute carry nothing
     * and the dialog stays up until the result task dismisses it.
     */
    private class QuickRegisterRequestAsyncTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Long doInBackground(String... message) {
            Connection.quickRegister(ConnectionSecret.getGameID(), new ConnectionListener() {
                @Override
                public void onConnectionSuccess(String request_url, Object result) {
                    // The success result is cast to BasicData, which later supplies password,
                    // token and user_id.
                    BasicData item = (BasicData)result;

                    GlobalLogic.printLogBasicSuccess(getClassName(), "QuickRegister", Info.LoginMode.INFINITY999_LOGIN_MODE, request_url, item);

                    // Wrapping the item in its own task moves the decrypting and saving into
                    // doInBackground and the view updates into onPostExecute.
                    QuickRegisterResultAsyncTask quick_regis_res_task = new QuickRegisterResultAsyncTask(item);
                    quick_regis_res_task.execute("");
                }

                @Override
                public void onConnectionFailure(String request_url, ConnectionErrorData error, Connection.ConnectionErrorCase error_case) {
                    GlobalLogic.printLogBasicFailure(getClassName(), "QuickRegister", Info.LoginMode.INFINITY999_LOGIN_MODE, request_url, error, error_case);

                    QuickRegisterResultAsyncTask quick_regis_res_task = new QuickRegisterResultAsyncTask(error);
                    quick_regis_res_task.execute("");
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
     * The constructor used decides the outcome: exactly one of basicData or errorData is set, and
     * onPostExecute branches on which one is non-null.
     */
    private class QuickRegisterResultAsyncTask extends AsyncTask<String, Integer, Long> {

        private BasicData basicData = null;
        private ConnectionErrorData errorData = null;
        /**
         * Filled in doInBackground and read in onPostExecute to show the plain password.
         */
        private String decrypted_password;

        public QuickRegisterResultAsyncTask(BasicData basic_data) {
            basicData = basic_data;
        }

        public QuickRegisterResultAsyncTask(ConnectionErrorData error_data) {
            errorData = error_data;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... message) {
            // The save calls need the activity as Context; if the fragment is detached nothing is
            // saved, and onPostExecute returns early as well.
            if (basicData != null && getActivity() != null) {
                decrypted_password = GlobalLogic.decryptPasswordFromQuickRegister(basicData.password);
                Log.d("Infinity999SDK", getClassName() + " : Decrypted Password from QuickRegister Success");

                // Persisted so later reads through Info.getLoginToken, getUserID and getLoginMode,
                // which call GlobalLogic's matching load methods, can find them.
                GlobalLogic.saveInfinity999_LoginToken(getActivity(), basicData.token);
                GlobalLogic.saveInfinity999_UserID(getActivity(), basicData.user_id);
                GlobalLogic.saveInfinity999_LoginMode(getActivity(), Info.LoginMode.INFINITY999_LOGIN_MODE);

                // keep global variable
                login_token = basicData.token;
                login_mode = Info.LoginMode.INFINITY999_LOGIN_MODE;
                user_id = basicData.user_id;
                facebook_user = null;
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
            if (basicData != null) {
                // Example: user_id "123" shows "UID : 123"; the password label puts the localized
                // word before the decrypted value.
                usernameLabel.setText("UID : " + basicData.user_id);
                passwordLabel.setText(getString(R.string.guiTransPassword) + " : " + decrypted_password);

                // dismiss dialog
                loadingDialog.dismiss();

                // display success to main trans
                ((MainTransActivity)getActivity()).GuestLoginFragment_QuickRegisterSuccess(basicData);
            } else if (errorData != null) {
                // dismiss dialog
                loadingDialog.dismiss();

                String title = getString(R.string.codeTransQuickRegisterFailureTitle);
                // The server's own error text is shown as the alert body.
                String message = errorData.error_text;
                String button_title = getString(R.string.codeTransOk);

                new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog is not cancelable, so this button is the only way out and it
                        // always leaves this screen.
                        getFragmentManager().popBackStack();
                    }
                })
                .setCancelable(false).show();
            }

        }
    }
}
