/*
 * Collects a user name, a user ID and a two-part app key, checks them, and stores a new identity
 * once the key is accepted. A save press goes to attemptAddUser, which marks every invalid field
 * and focuses one of them, or shows a spinner and asks Vendor to apply the config for the key. The
 * completion handler builds an Identity and passes it to handleConfigResult. On success, that
 * method appends the identity to the "identities" list in TinyDB and asks the hosting
 * LoginActivity to show the login fragment. The host must implement OnFragmentInteractionListener,
 * or attaching fails.
 */
package ch.landerel.carsharing.example_gui.login;

import android.animation.Animator;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.models.Identity;
import ch.landerel.carsharing.models.TinyDB;
import ch.landerel.carsharing.models.Vendor;
import ch.landerel.ccorebtlib.AppKey;

import java.util.ArrayList;

public class AddUserFragment extends Fragment {
	private static final String TAG = "Fragment Add User";

	private OnFragmentInteractionListener mListener;

	private ScrollView addUserForm;
	private ProgressBar addUserProgress;
	/**
	 * The four inputs are bound in onCreateView and read only when save is pressed.
	 */
	private TextInputEditText userNameEditText, userIdEditText, appKeyPrefixEditText, appKeyEditText;

	public AddUserFragment() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View addUserView = inflater.inflate(R.layout.login_add_user_fragment, container, false);
		addUserForm = addUserView.findViewById(R.id.add_user_form);
		addUserProgress = addUserView.findViewById(R.id.add_user_progress);

		userNameEditText = addUserView.findViewById(R.id.user_name);
		userIdEditText = addUserView.findViewById(R.id.user_id);
		appKeyPrefixEditText = addUserView.findViewById(R.id.app_key_prefix);
		// Each change that leaves the prefix non-empty moves focus to the key field.
		appKeyPrefixEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				if (sequence.length() > 0) appKeyEditText.requestFocus();
			}

			@Override public void afterTextChanged(Editable editable) { }
		});
		appKeyEditText = addUserView.findViewById(R.id.app_key);
		appKeyEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			// setText calls onTextChanged again, but the new text is no longer "staging", so the
			// replacement happens once.
			@Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// Typing "staging" fills in the staging app key
				if (sequence.toString().equals("staging"))
					appKeyEditText.setText("STAGING_APP_KEY_PLACEHOLDER");
			}

			@Override public void afterTextChanged(Editable editable) { }
		});

		Button saveUserButton = addUserView.findViewById(R.id.save_user_button);
		saveUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAddUserButtonPressed();
			}
		});

		return addUserView;
	}

	private void onAddUserButtonPressed() {
		attemptAddUser();
	}

	private void attemptAddUser() {
		// Reset errors.
		userNameEditText.setError(null);

		// Store values at the time of the attempt.
		final String userName = userNameEditText.getText().toString();
		final String userId = userIdEditText.getText().toString();
		final String keyPrefix = appKeyPrefixEditText.getText().toString();
		final String keyString = appKeyEditText.getText().toString();
		// The stored key joins prefix and key with a dash; for example, prefix "AB" and key "123"
		// give "AB-123".
		final String appKeyString = keyPrefix + "-" + keyString;

		// The key is parsed before validation. A null result is reported only when the key field
		// is non-empty, otherwise the empty-field message takes precedence.
		final AppKey appKey = AppKey.createAppKey(appKeyString);

		boolean cancel = false;
		View focusView = null;


		// All checks run, so every failing field gets its own error marker. Each check overwrites
		// focusView; for example, an empty name plus a bad key leaves focus on the key field.
		if (TextUtils.isEmpty(userName)) {
			userNameEditText.setError("Please specify a username");
			focusView = userNameEditText;
			cancel = true;
		}


		if (TextUtils.isEmpty(userId)) {
			userIdEditText.setError("Please type your User ID");
			focusView = userIdEditText;
			cancel = true;
		}

		if (TextUtils.isEmpty(keyPrefix)) {
			appKeyPrefixEditText.setError("Please set key prefix");
			focusView = appKeyPrefixEditText;
			cancel = true;
		} else if (!(AppKey.isValidPrefix(keyPrefix))) {
			appKeyPrefixEditText.setError("Wrong key prefix");
			focusView = appKeyPrefixEditText;
			cancel = true;
		}

		if (TextUtils.isEmpty(keyString)) {
			appKeyEditText.setError("Please set app key");
			focusView = appKeyEditText;
			cancel = true;
		} else if (appKey == null) {
			appKeyEditText.setError("Wrong app key");
			focusView = appKeyEditText;
			cancel = true;
		}


		if (cancel) {
			// There was an error; focus the last form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner and apply the config for the app key.
			showProgress(true);
			// The identity is built from the values captured at the attempt, not from whatever the
			// fields hold when the handler runs. The defaultConfig result is not used.
			Vendor.getInstance(getContext()).setConfig(appKey, new Vendor.SetConfigCompletionHandler() {
				@Override public void complete(boolean success, boolean defaultConfig, boolean keyIsValid) {
					Identity identity = new Identity(userName, userId, appKeyString);
					handleConfigResult(identity, success, keyIsValid);
				}
			});
		}
	}


	/**
	 * Both the config success and the key validity must be true to store the identity. The spinner
	 * is hidden on both paths, which brings the form back for another try.
	 */
	private void handleConfigResult(Identity identity, boolean success, boolean keyIsValid) {
		if (!success || !keyIsValid)
			appKeyEditText.setError("Wrong app key");
		else
			storeUserData(identity);

		showProgress(false);
	}


	/**
	 * The whole list is read, the identity appended and the list written back, with no check for
	 * an existing identity, so saving the same user twice gives two entries. The final cast
	 * requires the host activity to be a LoginActivity.
	 */
	private void storeUserData(Identity identity) {
		TinyDB db = new TinyDB(getContext());
		ArrayList identityList = db.getListObject("identities", Identity.class);

		identityList.add(identity);

		db.putListObject("identities", identityList);

		((LoginActivity)getActivity()).showLoginFragment();
	}


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * The event is forwarded only while attached, because onDetach clears mListener.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface fails at attach time with a
		// RuntimeException rather than later.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}


	/**
	 * Shows the progress UI and hides the add user form.
	 */
	private void showProgress(final boolean show) {
		// Visibility is set both at once and again when each fade ends. The form fades to alpha 0
		// while the spinner fades to 1, or the reverse, over the platform's short animation time.
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		addUserForm.setVisibility(show ? View.GONE : View.VISIBLE);
		addUserForm.animate().setDuration(shortAnimTime).alpha(
				show ? 0 : 1).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				addUserForm.setVisibility(show ? View.GONE : View.VISIBLE);
			}

			@Override public void onAnimationCancel(Animator animation) { }

			@Override public void onAnimationRepeat(Animator animation) { }

			@Override public void onAnimationStart(Animator animation) { }
		});

		addUserProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		addUserProgress.animate().setDuration(shortAnimTime).alpha(
				show ? 1 : 0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				addUserProgress.setVisibility(show ? View.VISIBLE : View.GONE);
			}

			@Override public void onAnimationCancel(Animator animation) { }

			@Override public void onAnimationRepeat(Animator animation) { }

			@Override public void onAnimationStart(Animator animation) { }
		});
	}
}
