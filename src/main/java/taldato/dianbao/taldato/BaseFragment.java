/*
 * Adds nothing to the support Fragment; it is only a shared base type.
 */
package taldato.dianbao.taldato;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
