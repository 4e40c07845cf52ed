package com.sap.smp.client.httpc;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks its detectors in order and answers with the first charset found. Each detector finds the response
 * stream at its start.
 */
public class CompositeTextBasedResponseDetector implements ITextBasedResponseDetector {

	/**
	 * Bytes a detector may read before the stream can no longer be rewound.
	 */
	private static final int DETECTION_LIMIT = 8192;

	private final List<ITextBasedResponseDetector> detectors = new ArrayList<ITextBasedResponseDetector>();

	private InputStream stream;

	public CompositeTextBasedResponseDetector(ITextBasedResponseDetector... detectors) {
		if (detectors != null) {
			for (ITextBasedResponseDetector detector : detectors) {
				add(detector);
			}
		}
	}

	private void add(ITextBasedResponseDetector detector) {
		if (detector instanceof CompositeTextBasedResponseDetector) {
			detectors.addAll(((CompositeTextBasedResponseDetector) detector).detectors);
		} else if (detector != null) {
			detectors.add(detector);
		}
	}

	/**
	 * The (markable) stream the detectors read; it is rewound after each of them.
	 */
	public void useInputStream(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public Charset performDetection(IReceiveEvent event) throws IOException {
		for (ITextBasedResponseDetector detector : detectors) {
			if (stream != null) {
				stream.mark(DETECTION_LIMIT);
			}
			Charset charset;
			try {
				charset = detector.performDetection(event);
			} finally {
				if (stream != null) {
					stream.reset();
				}
			}
			if (charset != null) {
				return charset;
			}
		}
		return null;
	}

	/**
	 * Appends a detector to the conversation's detectors, asked after those already there.
	 */
	public static void appendDetector(IHttpConversation conversation, ITextBasedResponseDetector detector) {
		conversation.setTextBasedResponseDetector(new CompositeTextBasedResponseDetector(conversation.getTextBasedResponseDetector(), detector));
	}
}
