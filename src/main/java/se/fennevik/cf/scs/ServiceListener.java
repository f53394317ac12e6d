/*
 * Extends the channel callbacks with service-wide events: syncing from disk and saving to disk,
 * each success carrying an elapsed time, changes to preferences or settings, and fatal errors.
 */
package se.fennevik.cf.scs;

public interface ServiceListener extends ChannelListener {
	public void synchronizingFromDisk();
	public void synchronizationFromDiskFailed(String failReason);
	public void synchronizationFromDiskSucess(long timeMS);
	public void saveToDiskFailed(String reason);
	public void saveToDiskSucess(long time);
  public void preferencesChanged();
  public void privateSettingsChanged();
  public void publicSettingsChanged();
  public void fatalError(FatalError error);
}
