/*
 * Carries Bayeux messages as HTTP POST exchanges through a Jetty HttpClient: one long-lived
 * exchange for a single /meta/connect message, and ordinary request/response exchanges for
 * everything else. send builds the URL, JSON body and timeout, registers each non-streaming
 * exchange in _exchanges under the transport's lock, then hands it to the client. A queued
 * request's outcome reaches its listener through whichever path removes it from that list first.
 * StreamingExchange parses JSON arrays as chunks arrive, sending /meta/connect replies to the
 * connect listener and other messages to _messageListener. init must run before send so options,
 * headers and the URL flag are set.
 */
package com.garmerex.android.sqzctrl.network;

import org.cometd.bayeux.Message;
import org.cometd.client.transport.HttpClientTransport;
import org.cometd.client.transport.MessageClientTransport;
import org.cometd.client.transport.TransportListener;
import org.cometd.common.HashMapMessage;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Bayeux Transport that uses a streaming HTTP Content Exchange for the /meta/connect calls.
 */
public class StreamingTransport extends HttpClientTransport implements MessageClientTransport {
    public static final String NAME = "streaming";
    public static final String PREFIX = "streaming.json";
    public static final String REQUEST_HEADERS = "requestHeaders";
    public static final String UNIQUE_MESSAGE_ID_GUARANTEED_OPTION = "uniqueMessageIdGuaranteed";

    /**
     * Read from the maxNetworkDelay option in init, with 10000 as the default; it is the base
     * timeout of non-streaming exchanges.
     */
    private volatile long _maxNetworkDelay;
    /**
     * Set by init when nothing follows the URL's path; send then appends the meta channel's suffix
     * to the URL.
     */
    private volatile boolean _appendMessageType;
    /**
     * Receives every stream message that has a channel other than /meta/connect, so it needs
     * setting before the stream delivers such messages.
     */
    volatile TransportListener _messageListener;
    /**
     * Set true by a successful /meta/connect reply on the stream and false by disconnect; the
     * response callbacks use it to decide whether a disconnect is needed.
     */
    volatile boolean _connected = false;
    /**
     * Advice from the last successful connect reply that carried a timeout; that timeout is added
     * to non-streaming exchange timeouts.
     */
    volatile Map _advice;
    /**
     * Pending non-streaming exchanges, guarded by the transport's monitor; whoever removes an
     * exchange is the one that reports it.
     */
    final List _exchanges = new ArrayList();
    /**
     * Set by abort and cleared by init; while it is set, send fails with IllegalStateException.
     */
    private volatile boolean _aborted;
    /**
     * Replaced on each /meta/connect send and cleared by disconnect; it is never added to
     * _exchanges.
     */
    private StreamingExchange _streamingExchange;
    private volatile Map _requestHeaders = null;
    private volatile boolean _uniqueMessageId = true;
    private final HttpClient _httpClient;

    public StreamingTransport(Map options, HttpClient httpClient) {
        super(NAME, options);
        _httpClient = httpClient;
        // A failure from start() is rethrown unchecked, so the constructor never returns a
        // transport whose client call failed.
        try {
            _httpClient.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        this.setOptionPrefix(PREFIX);
        setDebugEnabled(false);
    }

    @SuppressWarnings("unchecked")
    public static StreamingTransport create(Map options) {
        HttpClient httpClient = new HttpClient();
        httpClient.setIdleTimeout(5000L);
        httpClient.setConnectorType(2);
        httpClient.setMaxConnectionsPerAddress(32768);
        return create(options, httpClient);
    }

    public static StreamingTransport create(Map options, HttpClient httpClient) {
        StreamingTransport transport = new StreamingTransport(options,httpClient);
        // The constructor already starts the client, so this start only runs if the client still
        // reports not started.
        if (!httpClient.isStarted()) {
            try {
                httpClient.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return transport;
    }

    /**
     * Cancels the stream, then takes every pending exchange out of the list under the lock and
     * fails each with an EOFException naming reason. Clearing the list makes each exchange's
     * complete() return false, so those exchanges don't report a second time, and the listeners
     * are notified outside the lock.
     */
    final void disconnect(String reason) {
        // Cleared first, so any streaming callback that checks _connected from here on skips its
        // own call to disconnect.
        _connected = false;

        final List copy = new ArrayList();
        StreamingExchange streamingExchange = _streamingExchange;
        _streamingExchange = null;
        if (streamingExchange != null) {
            debug("Closing stream connection {}", streamingExchange);
            streamingExchange.cancel();
            debug("Stream connection closed");
        }

        synchronized (this) {
            copy.addAll(_exchanges);
            _exchanges.clear();
        }

        for (Iterator iterator = copy.iterator(); iterator.hasNext();) {
            TransportExchange pendingExchange = (TransportExchange)iterator.next();
            pendingExchange.cancel();
            pendingExchange._listener.onException(new EOFException("Connection closed: " + reason), pendingExchange._messages);
        }
    }

    @Override
    public void abort() {
        // The flag is set before teardown so that a concurrent send fails its check under the lock
        // instead of registering a new exchange.
        _aborted = true;
        disconnect("Aborted");
    }

    @Override
    public boolean accept(String version) {
        // Every Bayeux version is accepted.
        return true;
    }

    /**
     * Joins all provider cookies with "; " into one Cookie header, then sets each configured
     * request header on the exchange.
     */
    protected void customize(ContentExchange exchange) {
        HttpClientTransport.CookieProvider cookieProvider = getCookieProvider();
        if (cookieProvider != null) {
            StringBuilder cookies = new StringBuilder();
            for (HttpClientTransport.Cookie cookie : cookieProvider.getCookies()) {
                if (cookies.length() > 0) {
                    cookies.append("; ");
                }
                cookies.append(cookie.asString());
            }
            if (cookies.length() > 0) {
                exchange.setRequestHeader("Cookie", cookies.toString());
            }
        }
        final Map headers = _requestHeaders;
        if (headers != null) {
            Set keys = headers.keySet();
            for (Iterator it = keys.iterator(); it.hasNext();) {
                Object key = it.next();
                exchange.setRequestHeader((String)key, (String)headers.get(key));
            }
        }
    }

    @Override
    public void init() {
        super.init();
        _aborted = false;
        _maxNetworkDelay = getOption("maxNetworkDelay", 10000);
        _uniqueMessageId = getOption(UNIQUE_MESSAGE_ID_GUARANTEED_OPTION, _uniqueMessageId);
        Object requestHeaders = getOption(REQUEST_HEADERS);
        if (requestHeaders instanceof Map) {
            _requestHeaders = (Map)requestHeaders;
        } else if (requestHeaders instanceof Object[]) {
            // name/value pairs
            int length = Array.getLength(requestHeaders);
            if (length % 2 != 0) {
                _requestHeaders = null;
            } else {
                _requestHeaders = new HashMap();
                for (int i = 0; i < length; i += 2) {
                    _requestHeaders.put((String)Array.get(requestHeaders, i), (String)Array.get(requestHeaders, i + 1));
                }
            }
        } else {
            _requestHeaders = null;
        }

        final Matcher matcher = Pattern.compile("(^https?://(((\\[[^\\]]+\\])|([^:/\\?#]+))(:(\\d+))?))?([^\\?#]*)(.*)?")
                .matcher(getURL());
        if (matcher.matches()) {
            String path = matcher.group(9);
            _appendMessageType = path == null || path.trim().length() == 0;
        }
    }

    @Override
    public void send(TransportListener listener, Message.Mutable... messages) {
        String url = getURL();
        if (_appendMessageType && messages.length == 1 && messages[0].isMeta()) {
            String type = messages[0].getChannel().substring("/meta".length());
            if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            url = url + type;
        }
        final String content = generateJSON(messages);
        final long requestTimeout = _maxNetworkDelay;
        final TransportExchange exchange;
        long transportTimeout;
        // A lone /meta/connect becomes the streaming exchange with a fixed 61000 ms timeout. Other
        // sends use maxNetworkDelay plus any advice timeout, for example 10000 + 30000 = 40000 ms;
        // an advice timeout given as text is parsed with Long.parseLong.
        if (messages.length == 1 && "/meta/connect".equals(messages[0].getChannel())) {
            _streamingExchange = new StreamingExchange(listener, messages[0]);
            exchange = _streamingExchange;
            transportTimeout = 61000L;
        } else {
            exchange = new TransportExchange(listener, messages);
            transportTimeout = requestTimeout;
            if (_advice != null) {
                Object timeout = _advice.get("timeout");
                if (timeout instanceof Number) transportTimeout += ((Number)timeout).longValue();
                else if (timeout != null) transportTimeout += Long.parseLong(timeout.toString());
            }
        }

        exchange.setMethod("POST");
        exchange.setURL(url);
        exchange.setTimeout(transportTimeout);
        exchange.setRequestContentType("application/json;charset=UTF-8");
        boolean registered = false;
        try {
            exchange.setRequestContent(new ByteArrayBuffer(content,"UTF-8"));
            // customize exchange
            customize(exchange);

            // The abort check and the registration share the lock with disconnect, so an exchange
            // is either registered before a teardown empties the list or it is refused.
            synchronized (this) {
                if (_aborted) throw new IllegalStateException("Aborted");
                if (exchange != _streamingExchange) registered = _exchanges.add(exchange);
            }
            _httpClient.send(exchange);
        } catch (Exception e) {
            boolean report;
            synchronized (this) {
                report = !registered || _exchanges.remove(exchange);
            }
            disconnect("Exception");
            if (report) listener.onException(e, messages);
        }
    }

    @Override
	public void setMessageTransportListener(TransportListener listener) {
        _messageListener = listener;
    }

    @Override
    public void terminate() {
        super.terminate();
        disconnect("Terminated");
    }

    /**
     * A single request/response exchange whose callbacks report to the listener only after
     * complete() has removed it from the transport's list.
     */
    class TransportExchange extends ContentExchange {

        // the message listener from cometd
        protected final TransportListener _listener;
        protected Message[] _messages;
        private String _encoding = "utf-8";
        protected String _responseReason;

        public TransportExchange(TransportListener listener, Message... messages) {
        	super(true);
            _listener = listener;
            _messages = messages;
        }

        /**
         * Only one caller can remove the exchange, so only one outcome is reported: a response,
         * expiry or failure, or the EOFException from disconnect.
         */
        private boolean complete() {
            synchronized (StreamingTransport.this) {
                return StreamingTransport.this._exchanges.remove(this);
            }
        }

        @Override
		protected void onConnectionFailed(Throwable ex) {
			StreamingTransport.this.debug("Request Failed");
			if (complete()) {
				_listener.onConnectException(ex,_messages);
			}
		}

		@Override
		protected void onException(Throwable ex) {
			StreamingTransport.this.debug("Request Exception");
			if (complete()) {
				_listener.onException(ex,_messages);
			}
		}

		@Override
		protected void onExpire() {
			StreamingTransport.this.debug("Request Expired");
			if (complete()) {
				_listener.onExpire(_messages);
			}
		}
        @Override
		protected void onRequestCommitted() {
			// onSending is not gated by complete(), so it fires even for an exchange that
			// disconnect has already failed.
			_listener.onSending(_messages);
		}

		/**
		 * A 200 response with a body is parsed, and while the transport is connected a
		 * /meta/disconnect among the replies tears down the transport before the replies are
		 * delivered. An empty body is a protocol error, and any other status becomes an
		 * HttpException built from the captured reason phrase.
		 */
		@Override
		protected void onResponseComplete() throws UnsupportedEncodingException {
			if (complete()) {
				if (getResponseStatus() == 200) {
					final String responseContent = getResponseContent();
					if (responseContent == null || responseContent.length() <=0) {
						_listener.onProtocolError("Empty response: " + this,_messages);
					}
					else {
						try {
							final List messages = StreamingTransport.this.parseMessages(getResponseContent());
							if (StreamingTransport.this._connected) {
								for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
									final Message.Mutable message = (Message.Mutable) iterator.next();
									if ("/meta/disconnect".equals(message.getChannel())) {
										StreamingTransport.this.disconnect("Disconnect");
										break;
									}
								}
							}
							_listener.onMessages(messages);
						} catch (ParseException e) {
							_listener.onException(e,_messages);
						}
					}
				}
				else {
					StreamingTransport.this.debug("Request Connect Exception");
					_listener.onConnectException(new org.eclipse.jetty.http.HttpException(getResponseStatus(),_responseReason),_messages);
				}
			}
		}

		/**
		 * Turns a Set-Cookie header into a transport cookie: the first two tokens are the name and
		 * value, and the rest are attribute names, each followed by its value except Secure.
		 */
		@Override
		protected void onResponseHeader(org.eclipse.jetty.io.Buffer name, org.eclipse.jetty.io.Buffer value) throws IOException {
			super.onResponseHeader(name, value);
			// Set-Cookie header
		    if (org.eclipse.jetty.http.HttpHeaders.CACHE.getOrdinal(name) == org.eclipse.jetty.http.HttpHeaders.SET_COOKIE_ORDINAL) {
		    	org.eclipse.jetty.util.QuotedStringTokenizer headerTokens = new org.eclipse.jetty.util.QuotedStringTokenizer(value.toString(),"=;",false,false);
		    	headerTokens.setSingle(false);
		    	String cookieName = null;
		    	if (headerTokens.hasMoreTokens()) cookieName = headerTokens.nextToken();
		    	String cookieValue = null;
		    	if (headerTokens.hasMoreTokens()) cookieValue = headerTokens.nextToken();

				if (cookieName != null && cookieValue != null) {
						int version = 0;
						String domain = null;
						String path = null;
						int maxAge = -1;
						String comment = null;
						boolean secure = false;

						while (headerTokens.hasMoreTokens()) {
							String attribute = headerTokens.nextToken();
							if ("Version".equalsIgnoreCase(attribute)) {
								version = Integer.parseInt(headerTokens.nextToken());
							} else if ("Comment".equalsIgnoreCase(attribute)) {
								comment = headerTokens.nextToken();
							} else if ("Path".equalsIgnoreCase(attribute)) {
								path = headerTokens.nextToken();
							} else if ("Domain".equalsIgnoreCase(attribute)) {
								domain = headerTokens.nextToken();
							} else if ("Expires".equalsIgnoreCase(attribute)) {
								// Expires becomes a max age in seconds, clamped at 0 for past
								// dates; an expiry 90 seconds ahead gives 90.
								try {
									SimpleDateFormat expiresFormat = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
									expiresFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
									Date expires = expiresFormat.parse(headerTokens.nextToken());
									Long delta = TimeUnit.MILLISECONDS.toSeconds(expires.getTime()
											- System.currentTimeMillis());
									maxAge = delta > 0 ? delta.intValue() : 0;
								} catch (ParseException x) {
									// Ignore this attribute
								}
							} else if ("Max-Age".equalsIgnoreCase(attribute)) {
								// An unparsable Max-Age keeps whatever maxAge already held: -1, or
								// the value derived from Expires.
								try {
									maxAge = Integer.parseInt(headerTokens.nextToken());
								} catch (NumberFormatException x) {
									// Let maxAge be -1
								}
							} else if ("Secure".equalsIgnoreCase(attribute)) {
								secure = true;
							}
						}
						HttpClientTransport.Cookie cookie = new HttpClientTransport.Cookie(cookieName, cookieValue, domain, path, maxAge,
								secure, version, comment);
						StreamingTransport.this.setCookie(cookie);
					}
		    }
		}

		/**
		 * Keeps the reason phrase, decoded as utf-8, or an empty string when the server sends
		 * none, for the HttpException built on a non-200 status.
		 */
		@Override
		protected synchronized void onResponseStatus(org.eclipse.jetty.io.Buffer version, int status, org.eclipse.jetty.io.Buffer reason) throws IOException {
	        if (reason != null) {
	            ByteArrayOutputStream buffer = new ByteArrayOutputStream(reason.length());
	            reason.writeTo(buffer);
	            _responseReason = buffer.toString(_encoding);
	        }
	        else {
	            _responseReason = "";
	        }
	        super.onResponseStatus(version, status, reason);
		}
    }

    /**
     * Reads the /meta/connect response as a running sequence of JSON arrays. The timeout is
     * rearmed on every chunk, so the exchange only expires after a quiet gap as long as its
     * timeout.
     */
    class StreamingExchange extends TransportExchange {
		private int _bufferSize = 4096;
	    private String _encoding = "UTF8";
	    private volatile org.eclipse.jetty.util.thread.Timeout.Task _timeoutTask;
		/**
		 * Captured in scheduleTimeout and nulled by every terminal callback, which stops
		 * adjustTimeout from rescheduling.
		 */
		private HttpClient _httpClient;
		/**
		 * Holds the incomplete tail of the stream between chunks.
		 */
		private ByteArrayOutputStream _responseContent;

		public StreamingExchange(TransportListener listener, Message message) {
			super (listener,message);
		}

		@Override
		protected void cancelTimeout(HttpClient client) {
			org.eclipse.jetty.util.thread.Timeout.Task timeout = _timeoutTask;
			if (timeout != null) {
				client.cancel(timeout);
			}
			_timeoutTask = null;
		}

		/**
		 * Cancels the pending task and schedules it again for the full timeout; a timeout of zero
		 * or less uses the client's default scheduling.
		 */
		private void adjustTimeout() {
			if (_httpClient != null) {
				_httpClient.cancel(_timeoutTask);
				long timeout = getTimeout();
				if (timeout > 0) {
					_httpClient.schedule(_timeoutTask, timeout);
				}
				else {
					_httpClient.schedule(_timeoutTask);
				}
			}
		}

		/**
		 * Streaming failures tear down the transport if it is connected and then report directly,
		 * without complete(), because this exchange is never in _exchanges.
		 */
		protected void onConnectException(Throwable x, Message[] messages) {
			StreamingTransport.this.debug("Stream ended: " + x.toString());
	        _httpClient = null;
	        if (StreamingTransport.this._connected) {
	            StreamingTransport.this.disconnect("Connection Ended");
	        }
			_listener.onConnectException(x,messages);
		}

		@Override
	    protected void onConnectionFailed(Throwable x) {
			StreamingTransport.this.debug("stream connection failed");
	        _httpClient = null;
	        if (StreamingTransport.this._connected) {
	            StreamingTransport.this.disconnect("Connection Failed");
	        }
			_listener.onConnectException(x,_messages);
		}

		@Override
	    protected void onException(Throwable x) {
			StreamingTransport.this.debug("stream exception");
			x.printStackTrace();
	        _httpClient = null;
	        if (StreamingTransport.this._connected) {
	            StreamingTransport.this.disconnect("Exception");
	        }
			_listener.onException(x,_messages);
		}

		@Override
	    protected void onExpire() {
			StreamingTransport.this.debug("stream expired");
			_httpClient = null;
	        if (StreamingTransport.this._connected) {
	        	StreamingTransport.this.disconnect("Connection Expired");
	        }
	        _listener.onExpire(_messages);
		}

		@Override
	    protected void onResponseComplete() {
			_httpClient = null;
			if (getResponseStatus() == 200) {
				StreamingTransport.this.debug("Stream Connection Completed");
				if (_messages != null && StreamingTransport.this._connected) {
					Message.Mutable connect = new HashMapMessage();
					connect.setChannel("/meta/connect");
					connect.setSuccessful(false);
					Map ext = new HashMap();
					ext.put("reconnect", "none");
					connect.put("advice", ext);
					_listener.onMessages(Collections.singletonList(connect));
				}
			}
			else {
				onConnectException(new org.eclipse.jetty.http.HttpException(getResponseStatus(),_responseReason),_messages);
			}
		}

		@Override
	    protected void onResponseContent(org.eclipse.jetty.io.Buffer content) throws IOException {
			StreamingTransport.this.debug("onResponseContent");
			adjustTimeout();
			if (_responseContent == null) _responseContent = new ByteArrayOutputStream(_bufferSize);
			content.writeTo(_responseContent);
			String response = _responseContent.toString(_encoding).replaceAll("^(\\[\\])+", "");
			_responseContent.reset();
			if (!response.isEmpty()) {
				int validResponseLength = findValidMessages(response);
				if (validResponseLength == 0) {
					_responseContent.write(response.getBytes(_encoding));
				}
				else {
					// keep the incomplete tail for the next chunk
					if (validResponseLength < response.length()) {
						_responseContent.write(response.substring(validResponseLength).getBytes(_encoding));
						response = response.substring(0,validResponseLength);
					}
					// drop trailing empty arrays and merge consecutive arrays into one
					response = response.replaceAll("(\\[\\])+$","").replaceAll("\\](\\[\\])*\\[", ",");
					try {
						List messages = StreamingTransport.this.parseMessages(response);
						StreamingTransport.this.debug("Received messages {}", response);
						processMessages(messages);
					} catch (ParseException x) {
						// A parse failure drops the buffered text and tears down the transport.
						_responseContent.reset();
						StreamingTransport.this.disconnect("Parse Exception");
					}
				}
			}
		}

		protected void processMessages(List messages) {
			Iterator iterator = messages.iterator();
			while (iterator.hasNext()) {
				Message.Mutable message = (Message.Mutable)iterator.next();

				// A channel-less message is delivered only when its error is "forced reconnect",
				// recast as a failed /meta/connect; other channel-less messages are dropped.
				if (message.getChannel() == null) {
					if (message.containsKey("error") && "forced reconnect".equals(message.get("error"))) {
						message.setChannel("/meta/connect");
						message.setSuccessful(false);
						_listener.onMessages(Collections.singletonList(message));
					}
				}
				else if (message.isMeta() && "/meta/connect".equals(message.getChannel())) {
					// When isSuccessful() holds, the reply becomes this exchange's message and the
					// transport is marked connected. Its advice is kept only if it has a timeout.
					if (message.isSuccessful()) {
						setMessage(message);
						Map advice = message.getAdvice();
						if (advice != null && advice.get("timeout") != null) {
							StreamingTransport.this._advice = advice;
						}
						StreamingTransport.this._connected = true;
					}
					_listener.onMessages(Collections.singletonList(message));
				}
				else {
					// Each other message goes to the transport's message listener as its own
					// one-element list.
					StreamingTransport.this._messageListener.onMessages(Collections.singletonList(message));
				}
			}
		}

		// Returns the length of the leading part that holds only complete top-level arrays
		private int findValidMessages(String string) {
			char[] charArray = string.toCharArray();
			int count = charArray.length;

			boolean inString = false;
			int arrayCount = 0;
			int validPos = 0;
			// A quote toggles string state unless a backslash precedes it, and brackets inside
			// strings are ignored. validPos moves just past every index where the depth is back to
			// 0, so '[1][2' returns 3.
			for (int index = 0; index < count; index++) {
				char currentChar = charArray[index];
				switch (currentChar) {
				case '"':
					inString = index != 0 && charArray[index - 1] == '\\' ? inString : !inString;
					break;
				case '[':
					arrayCount += inString ? 0 : 1;
					break;
				case ']':
					arrayCount -= inString ? 0 : 1;
					break;
				}
				validPos = (arrayCount == 0) ? index + 1 : validPos;
			}
			return validPos;
		}

		@Override
		public void reset() {
			_timeoutTask = null;
			super.reset();
		}

		@Override
		protected void scheduleTimeout(final org.eclipse.jetty.client.HttpDestination destination) {
			// The new task expires the exchange through its destination, and the destination's
			// client is kept so that adjustTimeout can reschedule it.
			assert _timeoutTask == null;
			_timeoutTask = (new org.eclipse.jetty.util.thread.Timeout.Task() {
				@Override
	            public void expired() {
					StreamingExchange.this.expire(destination);
				}
			});
			_httpClient = destination.getHttpClient();
			long timeout = getTimeout();
			if (timeout > 0) {
				_httpClient.schedule(_timeoutTask,timeout);
			}
			else {
				_httpClient.schedule(_timeoutTask);
			}
		}
		
	    /**
	     * Replaces the exchange's messages with the successful connect reply, so later listener
	     * reports carry that reply.
	     */
	    private void setMessage(Message... messages) {
	        _messages = messages;
	    }
    }
}
