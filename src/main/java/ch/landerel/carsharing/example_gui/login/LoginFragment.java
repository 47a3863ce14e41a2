/*
 * Shows the app name with its version and a list of stored identities, and passes a tapped
 * identity to the hosting activity through OnFragmentInteractionListener.identitySelected. The add
 * button asks the hosting LoginActivity to show the add-user fragment. Rows can also be swiped,
 * and the swipe handling gets the same adapter as the list.
 */
package ch.landerel.carsharing.example_gui.login;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.models.Identity;

public class LoginFragment extends Fragment {
	private static final String TAG = "Fragment Login";

	private OnFragmentInteractionListener listener;

	private TextView versionText;
	private RecyclerView userList;


	public LoginFragment() {
		// Required empty public constructor
	}

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View loginView = inflater.inflate(R.layout.login_fragment, container, false);

		ImageButton addUserButton = loginView.findViewById(R.id.add_user_button);
		addUserButton.setOnClickListener(addUserListener);

		versionText = loginView.findViewById(R.id.version_text);
		// The version name comes from the package manager. If the package cannot be found, only
		// the app name is shown.
		try {
			PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

			String versionString = getString(R.string.app_name) + " " + packageInfo.versionName;
			versionText.setText(versionString);
		} catch (PackageManager.NameNotFoundException e) {
			versionText.setText(R.string.app_name);
		}

		userList = loginView.findViewById(R.id.user_list_recycler);
		setupUserList();

		return loginView;
	}

	/**
	 * The cast requires the host activity to be a LoginActivity.
	 */
	private View.OnClickListener addUserListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((LoginActivity)getActivity()).showAddUserFragment();
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface fails at attach time with a
		// RuntimeException.
		if (context instanceof OnFragmentInteractionListener) {
			listener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * The swipe callback gets the same adapter instance that the list displays. The divider uses
	 * the layout manager's orientation, which is vertical by default. A tap is forwarded only
	 * while a listener is set.
	 */
	private void setupUserList() {
		userList.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		userList.setLayoutManager(layoutManager);

		UserListAdapter adapter = new UserListAdapter(getContext(), new UserListAdapter.OnIdentityClickListener() {
			@Override
			public void onIdentityClick(Identity identity) {
				if (listener != null)
					listener.identitySelected(identity);
			}
		});
		userList.setAdapter(adapter);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteIdentityCallback(adapter));
		itemTouchHelper.attachToRecyclerView(userList);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(userList.getContext(), layoutManager.getOrientation());
		userList.addItemDecoration(dividerItemDecoration);
	}

	public interface OnFragmentInteractionListener {
		void identitySelected(Identity identity);
	}
}
