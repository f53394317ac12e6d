/*
 * Provides empty defaults for all service and channel callbacks by adding empty disk, settings and
 * fatal-error handlers to ChannelListenerAdapter, so a subclass overrides only what it needs.
 */
package se.fennevik.cf.scs.adaptors;

import se.fennevik.cf.scs.FatalError;
import se.fennevik.cf.scs.ServiceListener;

public class ServiceListenerAdapter extends ChannelListenerAdapter implements ServiceListener {


  @Override
  public void preferencesChanged() {
  }

  @Override
  public void privateSettingsChanged() {
  }

  @Override
  public void publicSettingsChanged() {
  }

  @Override
  public void saveToDiskFailed(String reason) {
  }

  @Override
  public void saveToDiskSucess(long time) {
  }

  @Override
  public void synchronizationFromDiskFailed(String failReason) {
  }

  @Override
  public void synchronizationFromDiskSucess(long timeMS) {
  }

  @Override
  public void synchronizingFromDisk() {
  }

  /**
   * A fatal error is ignored unless a subclass overrides this method.
   */
  @Override
  public void fatalError(FatalError error) {
  } 



}
