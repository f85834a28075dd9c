/*
 * Shows a view that ViewFactory builds for the parent fragment from a list of permission strings
 * passed in the arguments under permissionsKey. The list is read in onCreate.
 */
package at.g4g.shakeit;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import at.g4g.shakeit.util.ViewFactory;

public class PermissionsFragment extends Fragment {
	
	public static interface PermissionsListener {
		
	}	
	
	/**
	 * The argument key that callers and onCreate share for the permission list.
	 */
	public static String permissionsKey = "permissions";
	private PermissionsListener listener;
	/**
	 * Stays null when no arguments are set, and that null is passed to ViewFactory unchanged.
	 */
	private ArrayList<String> permissions = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			permissions = (ArrayList<String>) getArguments().getSerializable(permissionsKey);
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return ViewFactory.createPermissionView(getParentFragment(), permissions);
    }
	
	@Override 
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

}
