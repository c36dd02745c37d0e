package com.pelbevik.android.common;

/**
 * Interface used to link the {@code SettingsFragment} to the hosting {@code BaseActivity} class.
 * <br/><br/>
 * <pre>
 * public class SettingsFragment extends Fragment implements ISettings {
 *
 *  public interface IFragmentActivity extends ISettingsActivity {
 *  }
 *
 *  // Rest of the Fragment implementation here
 *
 * }
 * </pre>
 * <br/><br/>
 * <pre>
 * public class SettingsActivity extends BaseActivity implements ISettingsActivity {
 *
 *  private SettingsFragment mSettings = new SettingsFragment();
 *
 *  public ISettings getSettings() {
 *     return mSettings;
 *  }
 *
 *  // Rest of the Activity implementation here
 *
 * }
 * </pre>
 */
public interface ISettingsActivity {

  /**
   * Return the settings implemented by the activity.
   * <br/><br/>
   * <pre>
   * private SettingsFragment mSettings = new SettingsFragment();
   *
   * public ISettings getSettings() {
   *   return mSettings;
   * }
   * </pre>
   * @return The activity setting fragment in which it keeps a track and respond to events.
   */
  ISettings getSettings();
}
