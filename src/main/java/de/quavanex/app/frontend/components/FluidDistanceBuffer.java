/*
 * Records the raw screen coordinates of one touch gesture to report how far the finger has
 * travelled since ACTION_DOWN, and how far it moved in a recent time window. handle() resets state
 * on ACTION_DOWN and appends a point on each ACTION_MOVE. Each point goes into a distance list
 * and, if more than 16 ms have passed since the previous sample, into a time list. The distance
 * getters compare the start point with the newest point. The windowed getters append the current
 * time and newest point to the time list, estimate the position at now minus ms, and subtract it
 * from the newest point.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import de.quavanex.app.backend.Utils;

import java.util.ArrayList;

public class FluidDistanceBuffer
{
  /**
   * Position and time of the last ACTION_DOWN; null after flush until the next ACTION_DOWN.
   */
  private Pair<Long, PointF>            start;
  /**
   * Minimum gap in ms between time-list samples added by add().
   */
  private int                           bufferInterval = 16;
  private final int                     touchSlop;
  /**
   * Cap for both lists. Removal happens before adding, and only once the size exceeds the cap, so
   * each list holds at most bufferLimit + 1 entries.
   */
  private int                           bufferLimit;
  /**
   * Every recorded point with its timestamp, oldest first.
   */
  private ArrayList<Pair<Long, PointF>> distanceBuffer;
  /**
   * Samples spaced more than bufferInterval apart, plus the entries appended by the windowed
   * getters; used to measure recent movement.
   */
  private ArrayList<Pair<Long, PointF>> timeBuffer;

  /**
   * timeBufferSizeLimit only sets the time list's initial capacity; both lists are capped by
   * distanceBufferSizeLimit. Both limits must exceed 1.
   */
  public FluidDistanceBuffer(Context context, int distanceBufferSizeLimit, int timeBufferSizeLimit)
  {
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    if (distanceBufferSizeLimit > 1 && timeBufferSizeLimit > 1)
    {
      bufferLimit = distanceBufferSizeLimit;
      distanceBuffer = new ArrayList<>(distanceBufferSizeLimit);
      timeBuffer = new ArrayList<>(timeBufferSizeLimit);
    }
    else
    {
      throw new IllegalArgumentException("FluidDistanceBuffer size limits must both be > 1");
    }
  }


  /**
   * Start x minus newest x: positive when the finger moved left, which is the opposite sign to
   * getDistanceXIn. Returns 0 when no point is recorded; otherwise it reads the start point set by
   * ACTION_DOWN.
   */
  public float getDistanceX()
  {
    float distanceX;
    if (distanceBuffer.size() > 0)
    {
      PointF latestPoint = getLatestPoint(distanceBuffer);
      distanceX = getStartPoint().second.x - latestPoint.x;
    }
    else
    {
      distanceX = 0;
    }
    return distanceX;
  }

  /**
   * Same as getDistanceX on the y axis: positive when the finger moved up.
   */
  public float getDistanceY()
  {
    float distanceY;
    if (distanceBuffer.size() > 0)
    {
      PointF latestPoint = getLatestPoint(distanceBuffer);
      distanceY = getStartPoint().second.y - latestPoint.y;
    }
    else
    {
      distanceY = 0;
    }
    return distanceY;
  }

  /**
   * Straight-line distance between the start point and the newest point.
   */
  public double getDistance()
  {
    float distanceX = getDistanceX();
    float distanceY = getDistanceY();
    return Math.sqrt(distanceX * distanceX + distanceY * distanceY);
  }

  public float getAbsDistanceX()
  {
    return Math.abs(getDistanceX());
  }

  public float getAbsDistanceY()
  {
    return Math.abs(getDistanceY());
  }

  /**
   * Newest x minus the x the finger had ms milliseconds ago. Each call appends the current time
   * and newest point to the time list, so repeated calls add entries, and an empty distance list
   * throws. E.g. samples (1000 ms, x 100) and (1020 ms, x 130), called at 1030 ms with newest x
   * 140 and ms 16: the target time 1014 falls between the two samples. The fraction 14/20 gives x
   * 121, so the result is 19.
   */
  public float getDistanceXIn(int ms)
  {
    float distanceX;
    long lastAllowedTimestamp = (System.currentTimeMillis() - ms);
    addTimeBufferCoordinate(System.currentTimeMillis(), getLatestPoint(distanceBuffer));

    // A single entry can only be the one just appended; without an earlier sample the result is 0.
    if (timeBuffer.size() > 1)
    {
      PointF oldestFittingPoint = getInterpolatedPoint(timeBuffer, lastAllowedTimestamp);
      Utils.v("DistanceBuffer", "getDistanceXIn(" + ms + "): buffer size " + timeBuffer.size() + ", intx " + oldestFittingPoint.x + ", inty " + oldestFittingPoint.y + ", latestx " + getLatestPoint(timeBuffer).x);
      distanceX = getLatestPoint(timeBuffer).x - oldestFittingPoint.x;
    }
    else
    {
      distanceX = 0;
    }
    return distanceX;
  }

  /**
   * y-axis counterpart of getDistanceXIn; positive when the finger moves down.
   */
  public float getDistanceYIn(int ms)
  {
    float distanceY;
    long lastAllowedTimestamp = (System.currentTimeMillis() - ms);
    addTimeBufferCoordinate(System.currentTimeMillis(), getLatestPoint(distanceBuffer));

    if (timeBuffer.size() > 1)
    {
      PointF oldestFittingPoint = getInterpolatedPoint(timeBuffer, lastAllowedTimestamp);
      Utils.v("DistanceBuffer", "getDistanceYIn(" + ms + "): buffer size " + timeBuffer.size() + ", intx " + oldestFittingPoint.x + ", inty " + oldestFittingPoint.y + ", latesty " + getLatestPoint(timeBuffer).y);
      distanceY = getLatestPoint(timeBuffer).y - oldestFittingPoint.y;
    }
    else
    {
      distanceY = 0;
    }
    return distanceY;
  }

  /**
   * Same as getDistanceYIn(ms), then clamped to ±maxDistance; e.g. 30 with maxDistance 20 returns
   * 20.
   */
  public float getDistanceYIn(int ms, float maxDistance)
  {
    float distanceY;
    long lastAllowedTimestamp = (System.currentTimeMillis() - ms);
    addTimeBufferCoordinate(System.currentTimeMillis(), getLatestPoint(distanceBuffer));

    if (timeBuffer.size() > 1)
    {
      PointF oldestFittingPoint = getInterpolatedPoint(timeBuffer, lastAllowedTimestamp);
      Utils.v("DistanceBuffer", "getDistanceYIn(" + ms + "): buffer size " + timeBuffer.size() + ", intx " + oldestFittingPoint.x + ", inty " + oldestFittingPoint.y + ", latesty " + getLatestPoint(timeBuffer).y);
      distanceY = getLatestPoint(timeBuffer).y - oldestFittingPoint.y;
      distanceY = Math.max(-maxDistance, Math.min(maxDistance, distanceY));
    }
    else
    {
      distanceY = 0;
    }
    return distanceY;
  }

  /**
   * @return Returns the buffer's contents, compressed into a single travel point and time in ms.
   * The time value should be positive; it is the time elapsed since the first element of the buffer was added to it.**/
  private Pair<Long, PointF> getBufferContents(ArrayList<Pair<Long, PointF>> buffer)
  {
    long time = System.currentTimeMillis() - buffer.get(0).first;

    PointF fromPoint = buffer.get(0).second;
    PointF toPoint = getLatestPoint(buffer);

    PointF compressedToPoint = new PointF(toPoint.x - fromPoint.x, toPoint.y - fromPoint.y);
    return new Pair<>(time, compressedToPoint);
  }

  /**
   * True when the oldest entry is at or before timestamp, so interpolation between stored samples
   * is possible. A single-entry list counts as not covering it.
   */
  private boolean isInBufferMemory(ArrayList<Pair<Long, PointF>> buffer, long timestamp)
  {
    if (buffer.size() == 1)
    {
      Utils.v("DistanceBuffer", "isInBufferMemory(stamp " + timestamp + "): buffer size " + buffer.size());
      return false;
    }

    long oldestBufferPointTime = buffer.get(0).first;
    Utils.v("DistanceBuffer", "isInBufferMemory(stamp " + timestamp + "): buffer size " + buffer.size() + ", oldestBufferPointTime " + oldestBufferPointTime);

    return oldestBufferPointTime <= timestamp;
  }

  /**
   * Estimates the position at timeStamp. If the list reaches back that far, it interpolates
   * between stored samples. Otherwise it assumes constant speed over the whole list and
   * extrapolates back from the newest point. E.g. a list from (1020 ms, x 130) to (1030 ms, x 140)
   * with timeStamp 1014 at 1030 spans 10 ms and 10 px. The scale is 16/10 = 1.6, giving x = 140 −
   * 16 = 124.
   */
  private PointF getInterpolatedPoint(ArrayList<Pair<Long, PointF>> buffer, long timeStamp)
  {
    PointF interpolatedPoint;
    long timeDifference = System.currentTimeMillis() - timeStamp;

    boolean inBufferMemory = isInBufferMemory(buffer, timeStamp);

    if (!inBufferMemory)
    {
      Pair<Long, PointF> completeMovement = getBufferContents(buffer);
      float scaleValue = (float) timeDifference / completeMovement.first;

      Utils.v("DistanceBuffer", "getInterpolatedPoint( stamp " + timeStamp + "): inBufferMemory " + inBufferMemory + ", completeMovementX " + completeMovement.second.x + ", completeMovementY " + completeMovement.second.y + ", completeMovementTime " + completeMovement.first + ", scaleValue " + scaleValue);
      interpolatedPoint = new PointF(getLatestPoint(buffer).x - (completeMovement.second.x * scaleValue), getLatestPoint(buffer).y - (completeMovement.second.y * scaleValue));
    }
    else
    {
      interpolatedPoint = getInterpolatedPointUnsafe(buffer, timeStamp);
      Utils.v("DistanceBuffer", "getInterpolatedPoint(stamp " + timeStamp + "): inBufferMemory " + inBufferMemory + ", interpolatedPoint.x " + interpolatedPoint.x + ", interpolatedPoint.y " + interpolatedPoint.y);
    }

    return interpolatedPoint;
  }

  /**
   * Expects an entry at or before timeStamp, which getInterpolatedPoint checks through
   * isInBufferMemory. The fraction is the share of the gap between the two pairs' times already
   * passed at timeStamp; e.g. pairs at 1000 and 1020 ms with timeStamp 1014 give 0.7.
   */
  private PointF getInterpolatedPointUnsafe(ArrayList<Pair<Long, PointF>> buffer, long timeStamp)
  {
    Pair<Long, PointF>[] closest = getClosestPairsUnsafe(buffer, timeStamp);
    long startTime = closest[0].first;
    int timeDifference = (int) (closest[1].first - startTime);
    int fractionTime = (int) (timeStamp - startTime);
    float fraction = (float) fractionTime / (float) timeDifference;
    float interpolatedX;
    float interpolatedY;
    Utils.v("DistanceBuffer", "getInterpolatedPointUnsafe(stamp " + timeStamp + "): timeDifference " + timeDifference + ", fractionTime " + fractionTime + ", fraction " + fraction);

    // linear interpolation from the older point towards the newer one
    interpolatedX = closest[0].second.x + (closest[1].second.x - closest[0].second.x) * fraction;
    interpolatedY = closest[0].second.y + (closest[1].second.y - closest[0].second.y) * fraction;
    Utils.v("DistanceBuffer", "getInterpolatedPointUnsafe(stamp " + timeStamp + "): fraction " + fraction + ", closest[1].second.x " + closest[1].second.x + ", closest[0].second.x " + closest[0].second.x);

    return new PointF(interpolatedX, interpolatedY);
  }

  private Pair[] getClosestPairsUnsafe(ArrayList<Pair<Long, PointF>> buffer, long timeStamp)
  {
    Pair[] pairs = new Pair[2];
    int lastPos = buffer.size() - 1;
    pairs[0] = getLatestPair(buffer);
    pairs[1] = getLatestPair(buffer);

    // Both slots default to the latest entry. The loop checks entries from lastPos - 1 down to 0
    // and takes the first with time <= timeStamp, together with its successor.
    for (int i = lastPos; i > 0; i--) //iterate, starting at most recent, backwards
    {
      Pair<Long, PointF> point = buffer.get(i - 1);
      long time = point.first;

      if (time <= timeStamp)
      {
        pairs[0] = point;
        pairs[1] = buffer.get(i); //i.e. the last entry of the loop iteration
        break;
      }
    }
    Utils.v("DistanceBuffer", "getClosestPairsUnsafe( stamp " + timeStamp + "): pairs[0]X " + ((PointF) pairs[0].second).x + ", pairs[0]Y " + ((PointF) pairs[0].second).y + ", pairs[1]X " + ((PointF) pairs[1].second).x + ", pairs[1]Y " + ((PointF) pairs[1].second).y);

    return pairs;
  }

  /**
   * Throws IndexOutOfBoundsException on an empty list, and getLatestPoint and getLatestTime
   * inherit this.
   */
  private Pair<Long, PointF> getLatestPair(ArrayList<Pair<Long, PointF>> buffer)
  {
    int positionOfLastItem = buffer.size() - 1;
    return buffer.get(positionOfLastItem);
  }

  public PointF getLatestPoint(ArrayList<Pair<Long, PointF>> buffer)
  {
    return getLatestPair(buffer).second;
  }

  public long getLatestTime(ArrayList<Pair<Long, PointF>> buffer)
  {
    return getLatestPair(buffer).first;
  }

  /**
   * Each move point always enters the distance list. It enters the time list only if that list is
   * empty or its newest sample is more than 16 ms old.
   */
  private void add(float x, float y)
  {
    if (distanceBuffer.size() > bufferLimit)
    {
      distanceBuffer.remove(0);
    }
    distanceBuffer.add(new Pair<>(System.currentTimeMillis(), new PointF(x, y)));

    if (timeBuffer.size() == 0 || getLatestTime(timeBuffer) < (System.currentTimeMillis() - bufferInterval))
    {
      if (timeBuffer.size() > bufferLimit)
      {
        timeBuffer.remove(0);
      }
      timeBuffer.add(new Pair<>(System.currentTimeMillis(), new PointF(x, y)));
    }
  }

  /**
   * Appends without the 16 ms spacing check, so entries can lie closer together or share a
   * timestamp.
   */
  private void addTimeBufferCoordinate(long time, PointF pointF)
  {
    if (timeBuffer.size() > bufferLimit)
    {
      timeBuffer.remove(0);
    }
    timeBuffer.add(new Pair<>(time, pointF));
  }

  /**
   * Clears the start point as well, so getDistanceX and getDistanceY return 0 until new points
   * arrive.
   */
  public void flush()
  {
    start = null;
    distanceBuffer.clear();
    timeBuffer.clear();
  }

  /**
   * ACTION_UP and ACTION_CANCEL record nothing, so the lists keep the gesture until the next
   * ACTION_DOWN or flush.
   */
  public void handle(MotionEvent event)
  {
    int actionMasked = event.getActionMasked();
    switch (actionMasked)
    {
      case MotionEvent.ACTION_DOWN:
        flush();
        setStartPoint(event.getRawX(), event.getRawY());
        break;
      case MotionEvent.ACTION_UP:
        break;
      case MotionEvent.ACTION_CANCEL:
        break;
      case MotionEvent.ACTION_MOVE:
        add(event.getRawX(), event.getRawY());
        break;
    }
  }


  /**
   * The start point also becomes the first entry in both lists, so distances and time windows
   * reach back to the touch-down.
   */
  private void setStartPoint(float startX, float startY)
  {
    start = new Pair<Long, PointF>(System.currentTimeMillis(), new PointF(startX, startY));
    add(startX, startY);
  }

  public Pair<Long, PointF> getStartPoint() {return start;}
}
