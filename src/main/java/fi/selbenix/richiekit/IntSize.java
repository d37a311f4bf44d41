/*
 * A mutable whole-number width and height pair with value equality, a helper that shrinks a size
 * to fit a maximum while keeping its aspect ratio, and Parcelable support. writeToParcel writes
 * width then height, and the Parcel constructor must read them in that same order.
 */
package fi.selbenix.richiekit;

import android.os.Parcel;
import android.os.Parcelable;

public class IntSize implements Parcelable {
  public int width;
  public int height;

  public IntSize(int w, int h) {
    width = w;
    height = h;
  }

  public IntSize copy() {
    return new IntSize(width, height);
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public boolean equals(int width, int height) {
    return this.width == width && this.height == height;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IntSize intSize = (IntSize) o;

    if (width != intSize.width) return false;
    return height == intSize.height;
  }

  @Override
  public int hashCode() {
    // 1920 by 1080 gives 192001080.
    return width * 100000 + height;
  }

  public static void scaleSizeToMaxSize(IntSize size,
                                        IntSize maxSize,
                                        IntSize output)
  {
    // Width is fitted first, then height: 400x300 into 200x200 gives 200x150, and 100x400 gives
    // 50x200; sizes already within the maximum are never enlarged, and fractions are truncated.
    // output may be size itself, since both values are read before setSize.
    int destW = size.width;
    int destH = size.height;

    // Scale
    if (destW > maxSize.width) {
      destH = (int) ((float) (destH * maxSize.width) / destW);
      destW = maxSize.width;
    }

    if (destH > maxSize.height) {
      destW = (int) ((float) (destW * maxSize.height) / destH);
      destH = maxSize.height;
    }

    output.setSize(destW, destH);
  }

  @Override
  public String toString() {
    return "IntSize{" +
      "width=" + width +
      ", height=" + height +
      '}';
  }

  // Parcelable
  protected IntSize(Parcel in) {
    width = in.readInt();
    height = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(width);
    dest.writeInt(height);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<IntSize> CREATOR = new Creator<IntSize>() {
    @Override
    public IntSize createFromParcel(Parcel in) {
      return new IntSize(in);
    }

    @Override
    public IntSize[] newArray(int size) {
      return new IntSize[size];
    }
  };
}
