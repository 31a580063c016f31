/*
 * Intro slide that holds the user back until location access is granted and, on a blocked attempt,
 * asks for whatever is missing. The intro library calls isPolicyRespected to decide whether the
 * user may move on, and onUserIllegallyRequestedNextPage when they try anyway. That method
 * requests permissions if any are missing. If location is switched off, it checks the device
 * settings through Play services and prompts for a resolution, falling back to the system location
 * settings screen. The view itself adds only an underlined privacy policy link that opens a
 * dialog.
 */
package com.valnovia.btgps;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.valnovia.btgps.location.LocationPermissions;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.widget.SecondWebContentDialog;

public class LocationPermissionSlide extends Fragment implements ISlidePolicy {

    private final String tag = LocationPermissionSlide.class.getSimpleName();
    private Logger log = ApplicationMain.getLogger();
    private View slideView;


    @Override
    public boolean isPolicyRespected() {
        // Checked afresh on every call, so a grant made in the permission prompt or in settings is
        // seen on the next attempt.
        return LocationPermissions.hasLocationAccess(getActivity(), log, false, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        slideView = inflater.inflate(R.layout.slide_locationpermission, container, false);
        TextView privacyPolicy = slideView.findViewById(R.id.slide_locationpermission_textview_privacypolicy);
        // Underlines through the view's Paint, marking the text as a link.
        privacyPolicy.getPaint().setUnderlineText(true);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.log(tag, Log.DEBUG, "Viewing Privacy Policy");
                // A new dialog is made per tap, and its own click listener dismisses it.
                final SecondWebContentDialog showDialog = new SecondWebContentDialog();
                showDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (showDialog != null) showDialog.dismiss();
                    }
                });
                showDialog.show(v.getContext());
            }
        });
        return slideView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // Permissions and the location switch are handled independently, so one blocked attempt
        // can both show the permission request with code 2205 and start the settings check.
        if (!LocationPermissions.hasAllPermissions(getActivity(), log, false, tag)) {
            LocationPermissions.requestLocationPermissions(getActivity(), 2205);
        }
        if (!LocationPermissions.isLocationEnabled(getActivity())) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            // Without usable Play services, the system location settings screen opens directly.
            if (availability != null && availability.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                // A high-accuracy request is checked. setAlwaysShow(true) marks location as
                // required to continue, which affects how the resolution dialog is worded.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(locationRequest);
                builder.setAlwaysShow(true);
                Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());
                result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        // The slide may have been left while the check ran; then there is no
                        // activity to prompt from.
                        if (!isAdded()) return;
                        // getResult rethrows a failed check as ApiException; on success there is
                        // nothing more to do.
                        try {
                            task.getResult(ApiException.class);
                        } catch (ApiException exception) {
                            switch (exception.getStatusCode()) {
                                // The user can fix the settings, so the exception's resolution is
                                // started with request code 222, and its result goes to the
                                // activity. If sending it fails or the exception is not
                                // resolvable, the settings screen is opened instead.
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        resolvable.startResolutionForResult(getActivity(), 222);
                                    } catch (IntentSender.SendIntentException e) {
                                        openLocationSettings();
                                    } catch (ClassCastException e) {
                                        openLocationSettings();
                                    }
                                    break;
                                // No in-app resolution exists, so the user is sent to the settings
                                // screen. Any other status code is ignored.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    openLocationSettings();
                                    break;
                            }
                        }
                    }
                });
            } else {
                openLocationSettings();
            }
        }
    }

    /**
     * Uses the fragment's startActivity, which needs the fragment to be attached; the completion
     * listener checks isAdded before reaching here.
     */
    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
}
