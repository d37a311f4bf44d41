/*
 * Process-wide holder for one alpha-build flag, which is false until setIsAlphaBuild is called.
 */
package fi.selbenix.richiekit;

public enum AlphaBuildSettings {
  INSTANCE;

  private boolean mIsAlphaBuild;

  public final boolean isAlphaBuild() {
    return mIsAlphaBuild;
  }

  public final void setIsAlphaBuild(boolean isAlphaBuild) {
    mIsAlphaBuild = isAlphaBuild;
  }
}
