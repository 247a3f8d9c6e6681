/*
 * Callback ContentsManager calls on its registered listeners when the server port changes.
 */
package jp.co.gallarix.hybridapp.appbase;

interface ContentsManagerListener {
	void onContentsChanged();
}
