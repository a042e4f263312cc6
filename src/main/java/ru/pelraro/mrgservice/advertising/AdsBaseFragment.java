package ru.pelraro.mrgservice.advertising;

import android.app.DialogFragment;

/** The full-screen dialog an advert is shown in; each kind of content has its own. */
public abstract class AdsBaseFragment extends DialogFragment {
}
