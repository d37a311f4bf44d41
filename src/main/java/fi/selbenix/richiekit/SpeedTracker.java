/*
 * Estimates a transfer rate in bytes per second from cumulative byte counts stamped with
 * SystemClock.elapsedRealtime milliseconds. Each accepted sample is appended, then samples older
 * than the window (2 s by default) relative to the newest are pruned from the front.
 * getCurrentSpeed divides the byte difference between the oldest and newest kept samples by their
 * time span.
 */
package fi.selbenix.richiekit;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class SpeedTracker
{
	private static final double TIMESTAMP_TO_SECONDS = 1000.0;

	private List<DataPoint> mDataPoints = new ArrayList<DataPoint>();
	private double mTimeWindowDuration = 2.0;
	private double mMinimumTimeDelta = 0.1;

	public void addCurrentByteCount(long aByteValue)
	{
		addCurrentByteCount(aByteValue, SystemClock.elapsedRealtime());
	}

	private void addCurrentByteCount(long aByteValue, long aTimestamp)
	{
		DataPoint previousDataPoint = mDataPoints.size() > 0 ? mDataPoints.get(mDataPoints.size() - 1) : null;

		if( previousDataPoint != null )
		{
			// E.g. with the default 0.1 s, a sample 80 ms after the last one is dropped without
			// logging.
			double delta = aTimestamp - previousDataPoint.getTimestamp();
			if( (delta / TIMESTAMP_TO_SECONDS) < mMinimumTimeDelta ) return;
		}

		if( previousDataPoint != null && aTimestamp < previousDataPoint.getTimestamp() )
		{
			Log.error("Timestamp wasn't in ascending order");
			return;
		}

		if( previousDataPoint != null && aByteValue < previousDataPoint.getByteValue() )
		{
			Log.error("Byte count cannot decrease");
			return;
		}

		DataPoint dataPoint = new DataPoint(aTimestamp, aByteValue);
		mDataPoints.add(dataPoint);

		List<DataPoint> removePoints = new ArrayList<DataPoint>();

		// Points are in time order, so pruning stops at the first one inside the window; the new
		// point has delta 0 and always stays.
		for( DataPoint point : mDataPoints )
		{
			double pointDelta = aTimestamp - point.getTimestamp();

			if( (pointDelta / TIMESTAMP_TO_SECONDS) > mTimeWindowDuration )
			{
				removePoints.add(point);
			}
			else
			{
				break;
			}
		}

		mDataPoints.removeAll(removePoints);
	}

	public double getCurrentSpeed()
	{
		// One sample has no span to measure, so the speed reads 0 until a second sample is
		// accepted.
		if( mDataPoints.size() < 2 ) return 0.0;

		DataPoint startPoint = mDataPoints.get(0);
		DataPoint endPoint = mDataPoints.get(mDataPoints.size() - 1);

		double timeDelta = endPoint.getTimestamp() - startPoint.getTimestamp();

		if( timeDelta < 0.0 )
		{
			Log.warn("Suspicious speed duration " + timeDelta);
			return 0.0;
		}

		double byteDelta = endPoint.getByteValue() - startPoint.getByteValue();

		if( byteDelta < 0.0 )
		{
			Log.warn("Suspicious byte delta " + byteDelta);
			return 0.0;
		}

		// E.g. kept points (1000 ms, 0 bytes) and (3000 ms, 4000 bytes) give 4000 / 2.0 = 2000
		// bytes per second.
		return byteDelta / (timeDelta / TIMESTAMP_TO_SECONDS);
	}

	public void reset()
	{
		mDataPoints.clear();
	}

	/**
	 * Seconds; it takes effect on the next added sample, when pruning runs.
	 */
	public void setTimeWindowDuration(double aTimeWindowDuration)
	{
		mTimeWindowDuration = aTimeWindowDuration;
	}

	public void setMinimumTimeDelta(double aMinimumTimeDelta)
	{
		mMinimumTimeDelta = aMinimumTimeDelta;
	}

	class DataPoint
	{
		private long mTimestampMillis;
		private long mByteValue;

		/**
		 * A non-positive timestamp or a negative byte count throws IllegalArgumentException, which
		 * propagates out of addCurrentByteCount.
		 */
		private DataPoint(long aTimestampMillis, long aByteValue)
		{
			if( aTimestampMillis <= 0 )
			{
				throw new IllegalArgumentException("Timestamp must be positive");
			}
			if( aByteValue < 0 )
			{
				throw new IllegalArgumentException("Byte value must be non-negative");
			}
			mTimestampMillis = aTimestampMillis;
			mByteValue = aByteValue;
		}

		public long getTimestamp() { return mTimestampMillis; }
		public long getByteValue() { return mByteValue; }
	}
}
