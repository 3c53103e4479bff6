package de.is2.sign.engine;

import de.is2.sign.model.signature.SignatureData;
import de.is2.sign.model.signature.SignatureLine;
import de.is2.sign.service.Log;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * analyzes SignatureData to retrieve some meta-data
 */
@Component
@Scope(value = "singleton")
public class SignatureDataAnalyzer {

	/**
	 * calculate the duration for a signature<br>
	 * the duration is the time the pen is actually touching the tablet<br>
	 * units are milliseconds
	 * 
	 * 
	 * @param data
	 * @return duration in milliseconds
	 */
	public double calculateDuration(SignatureData data) {
		return calculateDuration(data, 0, data.getLines().size());
	}

	/**
	 * calculate the duration for a portion of a signature<br>
	 * the duration is the time the pen is actually touching the tablet<br>
	 * units are milliseconds
	 * 
	 * 
	 * @param data
	 * @return duration in milliseconds
	 */
	public double calculateDuration(SignatureData data, int startindex, int endindex) {

		if (data.getLines() != null && data.getLines().size() > 0) {
			// Starts from the timestamp of the last line in the range.
			long duration = data.getLines().get(endindex - 1).getT();

			long sumtime = duration;

			SignatureLine prevline = null;

			for (int i = startindex; i < endindex; i++) {

				SignatureLine line = data.getLines().get(i);

				// A line continues the stroke when its L point equals the previous line's M point;
				// otherwise the pause before it is subtracted. Example: t=100, 200 (continues),
				// 500 (new stroke), 600 (continues) gives 600-100-300 = 200 ms.
				if ((prevline == null) || !(line.getLx() == prevline.getMx() && line.getLy() == prevline.getMy())) {
					// ignore timing of the invisible part
					sumtime -= (line.getT() - (prevline != null ? prevline.getT() : 0));
				}

				prevline = line;
			}

			return sumtime;
		} else return 0;
	}

	/**
	 * calculate average samples per second
	 * 
	 * @param data
	 * @return
	 */
	public double calculateSamplesPerSecond(SignatureData data) {
		return calculateSamplesPerSecond(data, 0, data.getLines().size());
	}

	/**
	 * calculate average samples per second
	 * 
	 * @param data
	 * @return
	 */
	public double calculateSamplesPerSecond(SignatureData data, int startindex, int endindex) {

		if (data.getLines() != null && data.getLines().size() > 0) {
			// Counts both ends, so the full range over 10 lines gives 11.
			long samples = endindex - startindex + 1;
			double time = calculateDuration(data, startindex, endindex);
			if (time > 0) {
				// Samples per millisecond times 1000; 50 samples over 500 ms gives 100 per second.
				return samples / time * 1000;
			} else {
				// Reached when the duration is zero or negative; the method then returns 0.
				Log.jlog.error("Signature sumtime < 0! for signature with " + samples + " samples.");
			}
		}
		return 0;
	}

	/**
	 * calculate the average pen speed<br>
	 * the distance written divided by the duration
	 * 
	 * @param data
	 *            signature data
	 * @return distance per duration
	 */
	public double calculateMetersPerSecond(SignatureData data) {
		return calculateMetersPerSecond(data, 0, data.getLines().size());
	}

	/**
	 * calculate the average pen speed for a portion of a signature<br>
	 * the distance written divided by the duration
	 * 
	 * @param data
	 *            signature data
	 * @return distance per duration
	 */
	public double calculateMetersPerSecond(SignatureData data, int startindex, int endindex) {
		if (data.getLines() != null && data.getLines().size() > 0) {
			// Coordinate distance per millisecond; double division by a zero duration gives
			// Infinity or NaN rather than an exception.
			return (calculateDistanceTraveled(data, false, startindex, endindex)) / calculateDuration(data, startindex, endindex);
		} else return 0;
	}

	/**
	 * calculate the distance travelled by the pen
	 * 
	 * @param data
	 *            signature data
	 * @param includeUnwrittenTravel
	 *            distance includes unwritten part of travel
	 * @return
	 */
	public double calculateDistanceTraveled(SignatureData data, boolean includeUnwrittenTravel) {
		return calculateDistanceTraveled(data, includeUnwrittenTravel, 0, data.getLines().size());
	}

	/**
	 * calculate the distance travelled by the pen for a portion of a signature
	 * 
	 * @param data
	 *            signature data
	 * @param includeUnwrittenTravel
	 *            distance includes unwritten part of travel
	 * @return
	 */
	public double calculateDistanceTraveled(SignatureData data, boolean includeUnwrittenTravel, int startindex, int endindex) {

		if (data.getLines() != null && data.getLines().size() > 0) {
			double distance = 0;

			SignatureLine prevline = null;

			for (int i = startindex; i < endindex; i++) {

				SignatureLine line = data.getLines().get(i);

				// Length of the written segment from its M point to its L point.
				double dx = line.getLx() - line.getMx();
				double dy = line.getLy() - line.getMy();
				double linelength = Math.sqrt(dx * dx + dy * dy);
				distance += linelength;

				if (includeUnwrittenTravel) {
					// add the unwritten distance between separate strokes
					if ((prevline != null) && !(line.getLx() == prevline.getMx() && line.getLy() == prevline.getMy())) {

						// The pen-up gap is measured from the previous line's L point to this
						// line's M point.
						double dxu = prevline.getLx() - line.getMx();
						double dyu = prevline.getLy() - line.getMy();
						double linelengthu = Math.sqrt(dxu * dxu + dyu * dyu);
						distance += linelengthu;
					}
				}
				prevline = line;
			}

			return distance;
		} else return 0;

	}

	public double calculateNumberOfInterruptions(SignatureData data, int startindex, int endindex) {

		if (data.getLines() != null && data.getLines().size() > 0) {
			long count = 0;

			SignatureLine prevline = null;

			for (int i = startindex; i < endindex; i++) {

				SignatureLine line = data.getLines().get(i);

				// The first line never counts, so three separate strokes give 2.
				if ((prevline != null) && !(line.getLx() == prevline.getMx() && line.getLy() == prevline.getMy())) {
					count++;
				}

				prevline = line;
			}

			return count;
		} else return 0;

	}

	/**
	 * calculate some meta-data about the signature data
	 * 
	 * @param data
	 * @return
	 */
	public SignatureAnalyzerInfo calculateAll(SignatureData data) {

		return calculateAll(data, 0, data.getLines().size());
	}
	/**
	 * calculate some meta-data about the signature data
	 * 
	 * @param data
	 * @param startindex
	 * @param endindex
	 * @return
	 */
	public SignatureAnalyzerInfo calculateAll(SignatureData data,int startindex, int endindex) {

		SignatureAnalyzerInfo ret = new SignatureAnalyzerInfo();

		// A null or empty list returns an info object with all values 0.
		if (data.getLines() != null && data.getLines().size() > 0) {

			double duration = data.getLines().get(endindex - 1).getT();

			double sumtime = duration;
			double distance = 0;
			double interruptionCount = 0;

			double samplesperSecond = 0;
			double metersPerSecond = 0;

			SignatureLine prevline = null;

			for (SignatureLine line : data.getLines().subList(startindex, endindex)) {

				double dx = line.getLx() - line.getMx();
				double dy = line.getLy() - line.getMy();
				double linelength = Math.sqrt(dx * dx + dy * dy);
				distance += linelength;

				if (prevline != null) {

					// Continuity compares this line's L point with the previous line's M point.
					if (!(line.getLx() == prevline.getMx() && line.getLy() == prevline.getMy())) {

						interruptionCount++;

						// ignore timing of the invisible part
						sumtime -= (double) (line.getT() - (prevline.getT()));
					}

				} else {
					// Removes the time before the first sample.
					sumtime -= line.getT();
				}

				prevline = line;
			}

			// Guards the divisions; the rates stay 0 when no pen-down time remains.
			if (sumtime > 0) {
				// Example: 40 lines over 400 ms gives 100 samples per second.
				samplesperSecond = (double) (endindex - startindex) / sumtime * 1000;
				metersPerSecond = distance / sumtime;
			}

			ret.setDistanceTraveled(distance);
			ret.setMetersPerSecond(metersPerSecond);
			ret.setNumberOfInterruptions(interruptionCount);
			ret.setSamplesPerSecond(samplesperSecond);
			ret.setTime((double) sumtime);

		}

		return ret;
	}
	

}
