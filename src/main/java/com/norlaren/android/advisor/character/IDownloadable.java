/*
 * Describes one package download: source URL, target filename, expected size, completion callback.
 */
package com.norlaren.android.advisor.character;

public interface IDownloadable {
  
  public String getUrl();
  public String getFilename();
  
  public int getSize();
  
  public void onDownloadComplete();
}
