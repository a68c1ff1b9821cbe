/*
 * Parses an HTTP Accept header value into media type patterns sorted by descending q-value. It
 * answers whether a content type is acceptable and which pattern is preferred. The constructor
 * splits the header on commas and reads each entry's q parameter, defaulting to 1.0. It parses
 * each media range into a MimeTypePattern and passes it to insert, which keeps the two parallel
 * lists ordered. Entries whose pattern fails to parse are logged and dropped.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.MimeTypePattern;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AcceptedMediaTypes {

	
	static Logger logger = Logger.getLogger("emds.runtime.http.rest");

	private final static Float DEFAULT_Q_VALUE = new Float(1.0);
	
	private final String acceptValues;
	/**
	 * Parallel to qvalues: the pattern at index i has the q-value at index i, and both lists run
	 * from highest to lowest q.
	 */
	private final List<MimeTypePattern> acceptedMediaTypes;
	private final List<Float> qvalues;

	public AcceptedMediaTypes(HttpServletRequest req) {
		this(req.getHeader("Accept"));
	}

	public AcceptedMediaTypes(String acceptValue) {
		this.acceptValues = acceptValue;
		this.acceptedMediaTypes = new ArrayList<MimeTypePattern>();
		this.qvalues = new ArrayList<Float>();
		// A null or empty header leaves both lists empty, so isAcceptable accepts every content
		// type and getPreferredMimeTypePattern returns null.
		if ((acceptValue == null) || acceptValue.isEmpty())
			return;
		String[] accepts = acceptValue.split(",");
		for (String part : accepts) {
			String mediaType;
			Float qval = DEFAULT_Q_VALUE;
			int semidx = part.indexOf(';');
			// Parameters are split off only when a semicolon follows at least one character. The q
			// text runs from after "q=" to the next semicolon or to the end, so
			// "text/html;q=0.5;level=1" yields 0.5.
			if (semidx > 0) {
				mediaType = part.substring(0, semidx);
				String qpair = part.substring(semidx + 1);
				int qidx = qpair.indexOf("q=");
				if (qidx >= 0) {
					try {
						int eidx = qpair.indexOf(';', qidx);
						if (eidx > 0)
							qpair = qpair.substring(qidx + 2, eidx);
						else
							qpair = qpair.substring(qidx + 2);
						qval = new Float(qpair);
					} catch (NumberFormatException e) {
						logger.severe("invalid Content-Type " + part);
					}
				}
			} else
				mediaType = part;

			mediaType = mediaType.trim();
			try {
				MimeTypePattern acceptPattern = MimeTypePattern.parsePattern(mediaType);
				insert(acceptPattern, qval);
			} catch (ConfigurationException e) {
				logger.log(Level.WARNING, "invalid accept header " + mediaType);
			}
		}
	}

	/**
	 * Inserts before the first entry with a strictly lower q, so equal q-values keep header order.
	 * Example: inserting 0.5 into [1.0, 0.5] passes both entries and appends, giving [1.0, 0.5,
	 * 0.5].
	 */
	private void insert(MimeTypePattern acceptPattern, Float qvalue) {
		int index = 0;
		for (Float qval : qvalues) {
			if (qval.compareTo(qvalue) < 0) {
				acceptedMediaTypes.add(index, acceptPattern);
				qvalues.add(index, qvalue);
				return;
			}
			index++;
		}
		acceptedMediaTypes.add(acceptPattern);
		qvalues.add(qvalue);
	}

	public boolean isAcceptable(String contentTypeString) {
		if (acceptedMediaTypes.isEmpty())
			return true;
		for (MimeTypePattern accept : acceptedMediaTypes) {
			if (accept.matches(contentTypeString))
				return true;
		}
		return false;
	}

	public boolean isEmpty() {
		return acceptedMediaTypes.isEmpty();
	}

	public MimeTypePattern getPreferredMimeTypePattern() {
		if (isEmpty())
			return null;
		return acceptedMediaTypes.get(0);
	}


	public List<MimeTypePattern> getAcceptedTypePatterns() {
		return acceptedMediaTypes;
	}
	
	@Override
	public String toString() {
		return acceptValues == null ? "" : acceptValues;
	}

}
