/*
 * Queues web requests and hands them to two kinds of workers each time poll() runs: plain HTTP
 * connections run on a four-thread pool, and potp connections are sent with sendRequest and
 * completed when the server pushes command 400 back through handleServerResponse. Callers add
 * requests with the append and insert methods. poll() then takes eligible requests out of the
 * queue, answers cacheable ones from cache when it can, and records each started connection in
 * httpConnections or potpConnections. Connections report back through connectionFinished and
 * connectionFailed, which drop them from those lists and so free a slot; every method that touches
 * the queue or the lists synchronizes on this instance.
 */
package com.jalvedex.web;

import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class WebDispatcher implements UrlConnection.ConnectionDelegate, CmdHandler {
	private static final int PROCESS_NONE = -1;
	/**
	 * Checked in poll() against httpConnections.size(); it also sizes the thread pool, so each
	 * running HTTP connection can have its own thread.
	 */
	private static final int MAX_HTTP_CONNECTIONS = 4;
	/**
	 * Cap on potpConnections, checked in the second phase of poll().
	 */
	private static final int MAX_POTP_CONNECTIONS = 2;
	/**
	 * Age limit in milliseconds (60 000) for a potp connection; poll() treats one started before
	 * now minus this value as timed out.
	 */
	private static final long lWebTimeout = 60 * 1000;
	private ThreadPoolExecutor httpService;
	private LinkedList<UrlRequest> requestQueue;
	private ArrayList<UrlBasicHttpConnection> httpConnections;
	private ArrayList<UrlPotpConnection> potpConnections;

	public WebDispatcher() {
		requestQueue = new LinkedList<UrlRequest>();
		httpConnections = new ArrayList<UrlBasicHttpConnection>(
				MAX_HTTP_CONNECTIONS);
		potpConnections = new ArrayList<UrlPotpConnection>(
				MAX_HTTP_CONNECTIONS);
		httpService = (ThreadPoolExecutor) Executors
				.newFixedThreadPool(MAX_HTTP_CONNECTIONS);
		// Subscribes this dispatcher to server command 400, which handleServerResponse uses to
		// complete potp connections.
		Papaya.papaya.registerCmds(this, 400);
	}

	/**
	 * Always true. So the HTTP phase of poll() only takes requests of connection type 0, and a
	 * timed-out potp request is requeued only when its type is 0.
	 */
	public boolean encapsuleHttpInTcp() {
		return true;
	}

	@Override
	public synchronized void connectionFailed(UrlConnection con, int errorCode) {
		try {
			LogUtils.w("connection failed %d, %s", errorCode, con);
			httpConnections.remove(con);
			potpConnections.remove(con);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public synchronized void connectionFinished(UrlConnection con) {
		try {
			httpConnections.remove(con);
			potpConnections.remove(con);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the delegates of each HTTP connection and its request, so a connection still running
	 * has none to call, then empties the list and stops the pool with shutdownNow. potpConnections
	 * and the queue are left as they are, and httpService is null afterwards.
	 */
	public synchronized void onClose() {
		for (int i = 0; i < httpConnections.size(); i++) {
			UrlBasicHttpConnection conn = httpConnections.get(i);
			try {
				conn.setDelegate(null);
			} catch (Exception ignored) {
			}
			try {
				conn.getRequest().setDelegate(null);
			} catch (Exception ignored) {
			}
		}
		httpConnections.clear();
		try {
			if (httpService != null) {
				httpService.shutdownNow();
			}
			httpService = null;
		} catch (Exception ex) {
			LogUtils.w(ex, "failed to shutdown the httpservice");
		}
	}

	public synchronized void appendRequest(UrlRequest request) {
		try {
			// In developer builds a request without a URL is only logged; it is still queued.
			if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
				LogUtils.w(new InvalidParameterException(
						"uri in the request is null"), "uri is null");
			}
			requestQueue.add(request);
		} catch (Exception ex) {
			LogUtils.e(ex, "Failed to appendRequest: " + request);
		}
	}

	/**
	 * Null entries are skipped; the rest go to the tail in list order.
	 */
	public synchronized void appendRequests(List<UrlRequest> requests) {
		int counter = 0;
		try {
			for (int i = 0; i < requests.size(); i++) {
				UrlRequest request = requests.get(i);
				if (request != null) {
					if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
						LogUtils.w(new InvalidParameterException(
								"uri in the request is null"),
								"uri is null %d", i);
					}
					requestQueue.addLast(request);
					counter++;
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex, "Failed to appendRequests");
		}
	}

	/**
	 * Puts the request at the head, so the next poll() considers it first.
	 */
	public synchronized void insertRequest(UrlRequest request) {
		try {
			if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
				LogUtils.w(new InvalidParameterException(
						"uri in the request is null"), "uri is null");
			}
			requestQueue.add(0, request);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void insertRequests(List<UrlRequest> requests) {
		try {
			int counter = 0;
			// Walks backwards with addFirst so the batch keeps its order at the head: inserting
			// [a, b, c] before queue [x] gives [c, x], then [b, c, x], then [a, b, c, x].
			for (int i = requests.size() - 1; i >= 0; i--) {
				UrlRequest request = requests.get(i);
				if (request != null) {
					if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
						LogUtils.w(new InvalidParameterException(
								"uri in the request is null"),
								"uri is null, %d", i);
					}
					requestQueue.addFirst(request);
					counter++;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares with WebUtils.urlEquals against every running HTTP and potp connection; poll() uses
	 * this to avoid starting a URL twice, and any exception yields false.
	 */
	public synchronized boolean existInWorker(URL url) {
		try {
			for (int i = 0; i < httpConnections.size(); i++) {
				if (WebUtils.urlEquals(httpConnections.get(i).getRequest()
						.getUrl(), url)) {
					return true;
				}
			}
			for (int i = 0; i < potpConnections.size(); i++) {
				if (WebUtils.urlEquals(potpConnections.get(i).getRequest()
						.getUrl(), url)) {
					return true;
				}
			}
		} catch (Exception ex) {
			LogUtils.w(ex, "Failed in existInWorker");
		}
		return false;
	}

	/**
	 * True if the URL is running in a worker or still waiting in the queue; an exception during
	 * the check yields false.
	 */
	public synchronized boolean existInQueue(URL url) {
		try {
			if (!existInWorker(url)) {
				for (int i = 0; i < requestQueue.size(); i++) {
					if (WebUtils.urlEquals(requestQueue.get(i).getUrl(), url)) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception ex) {
			LogUtils.w(ex, "Failed in existQueue");
			return false;
		}
		return true;
	}

	/**
	 * A queued request is simply dropped from the queue. Otherwise the connection serving this
	 * exact instance, compared by identity, is removed from its list, which frees the slot; no
	 * call is made on the connection itself. Returns false for null or for an unknown request.
	 */
	public boolean removeRequest(UrlRequest request) {
		if (request == null) {
			return false;
		}
		synchronized (this) {
			try {
				if (!requestQueue.contains(request)) {
					for (int i = 0; i < httpConnections.size(); i++) {
						if (httpConnections.get(i).getRequest() == request) {
							httpConnections.remove(i);
							return true;
						}
					}
					for (int i = 0; i < potpConnections.size(); i++) {
						if (potpConnections.get(i).getRequest() == request) {
							potpConnections.remove(i);
							return true;
						}
					}
					return false;
				}
				requestQueue.remove(request);
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Runs one scheduling pass. Nothing happens while the queue is empty, including the timeout
	 * sweep, and a request that requires a session id is skipped until SocialSessionInternal has a
	 * session key.
	 */
	public void poll() {
		synchronized (this) {
			try {
				String sid = SocialSessionInternal.getInstance().getSessionKey();
				if (!requestQueue.isEmpty()) {
					int index = 0;
					UrlRequest request = null;
					// Phase 1 fills HTTP slots. Each scan resumes at index, the position of the
					// last pick, because removing item i shifts the later ones down onto i. With
					// queue [A(type 1), B(type 0), C(type 0)], B is taken at 1, then C moves to 1
					// and is taken next; a scan that finds nothing sets PROCESS_NONE and ends the
					// loop.
					while (httpConnections.size() < MAX_HTTP_CONNECTIONS
							&& !requestQueue.isEmpty()
							&& index != PROCESS_NONE) {
						request = null;
						for (int i = index; i < requestQueue.size(); i++) {
							UrlRequest tmp = requestQueue.get(i);
							// Eligible means type 0, a session key if one is required, and, for a
							// cacheable request only, no worker already loading its URL.
							if ((!encapsuleHttpInTcp() || tmp
									.getConnectionType() == 0)
									&& (sid != null || !tmp.isRequireSid())
									&& (!tmp.isCacheable() || !existInWorker(tmp
											.getUrl()))) {
								request = tmp;
								index = i;
								requestQueue.remove(i);
								break;
							}
						}
						if (request == null) {
							index = PROCESS_NONE;
						} else {
							// A cache hit finishes at once without a connection, so it takes no
							// slot and the loop can pick another request.
							if (request.isCacheable()
									&& request.findRequestInCache()) {
								request.fireRequestFinished();
							} else {
								submitHttpConnection(request);
							}
						}
					}
					// Cutoff: a potp connection whose start time is earlier than this is older
					// than lWebTimeout.
					long currentTime = System.currentTimeMillis()
							- lWebTimeout;

					Iterator<UrlPotpConnection> iterator = potpConnections
							.iterator();
					while (iterator.hasNext()) {
						UrlPotpConnection optpRequest = iterator.next();
						if (optpRequest.getStartTime() < currentTime) {
							// Dropped through the iterator, the only way to remove it during
							// iteration, before its request is requeued or failed.
							iterator.remove();
							tcpConnectionFailed(optpRequest);
						}
					}
					if (encapsuleHttpInTcp()) {
						// Phase 2 fills potp slots, first with type 1 requests whose URL no worker
						// is loading, using the same resume-at-last-index scan.
						int optpIndex = 0;
						int index2 = 0;
						while (potpConnections.size() < MAX_POTP_CONNECTIONS
								&& !requestQueue.isEmpty()
								&& optpIndex != PROCESS_NONE) {
							request = null;
							for (int i = optpIndex; i < requestQueue.size(); i++) {
								UrlRequest tmp = requestQueue.get(i);
								if (tmp.getConnectionType() == 1
										&& (sid != null || !tmp
												.isRequireSid())
										&& !existInWorker(tmp.getUrl())) {
									request = tmp;
									optpIndex = i;
									requestQueue.remove(i);
									break;
								}
							}
							// Overflow: when no type 1 request fits and all HTTP slots are busy,
							// any eligible request, type 0 included, is sent over a potp
							// connection instead. index2 is its separate resume position.
							if (request == null
									&& httpConnections.size() == MAX_HTTP_CONNECTIONS) {
								for (int i = index2; i < requestQueue.size(); i++) {
									UrlRequest tmp = requestQueue.get(i);
									if ((sid != null || !tmp.isRequireSid())
											&& !existInWorker(tmp.getUrl())) {
										request = tmp;
										index2 = i;
										requestQueue.remove(i);
										break;
									}
								}
							}
							if (request == null) {
								optpIndex = PROCESS_NONE;
							} else {
								if (request.isCacheable()
										&& request.findRequestInCache()) {
									request.fireRequestFinished();
								} else {
									submitPotpConnection(request);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				LogUtils.w(ex, "error occurred in web cache loop");
			}
		}
	}

	/**
	 * Listed before sendRequest so that the command 400 reply, matched by URL in
	 * handleServerResponse, can find it; the entry also counts toward MAX_POTP_CONNECTIONS.
	 */
	private void submitPotpConnection(UrlRequest request) {
		UrlPotpConnection connection = new UrlPotpConnection(request, this);
		potpConnections.add(connection);
		connection.sendRequest();
	}

	/**
	 * Listed before the pool runs it, so the slot counts at once; connectionFinished or
	 * connectionFailed releases it.
	 */
	private void submitHttpConnection(UrlRequest request) {
		UrlBasicHttpConnection connection = new UrlBasicHttpConnection(request,
				this);
		httpConnections.add(connection);
		httpService.submit(connection);
	}

	/**
	 * A timed-out type 0 request, one that overflowed from the HTTP phase, goes back to the head
	 * of the queue for another try. A type 1 request fails with HTTP 408.
	 */
	private void tcpConnectionFailed(UrlPotpConnection connection) {
		UrlRequest request = connection.getRequest();
		if (request.getConnectionType() == 0
				|| !encapsuleHttpInTcp()) {
			insertRequest(request);
		} else {
			connection.fireConnectionFailed(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
		}
	}

	@Override
	public void handleServerResponse(Vector<Object> params) {
		int command = LangUtils.intValue(params.get(0));
		if (command == 400) {
			String url = (String) params.get(1);
			String redirect = (String) params.get(2);
			int status = LangUtils.intValue(params.get(3));
			byte[] data = (byte[]) params.get(4);
			LogUtils.d("url %s, redirect %s, status %d, data %s", url,
					redirect, status, data);
			synchronized (this) {
				UrlPotpConnection con = null;
				try {
					// Takes the first potp connection whose request URL string equals the reply's
					// URL. poll() does not start a potp request for a URL a worker is already
					// loading, so one match is expected.
					for (int i = 0; i < potpConnections.size(); i++) {
						UrlPotpConnection tmp = potpConnections.get(i);
						if (url.equals(tmp.getRequest().getUrl().toString())) {
							con = tmp;
							break;
						}
					}

					if (con != null) {
						// Any status other than 200, or a missing body, fails the connection with
						// that status.
						if (status != HttpURLConnection.HTTP_OK
								|| data == null) {
							con.fireConnectionFailed(status);
						} else {
							if (redirect != null) {
								con.setRedirectUrl(WebUtils.createURL(redirect,
										null));
							}

							UrlRequest request = con.getRequest();
							// The body is stored on the request and, when a save file is set,
							// written there before the connection reports completion.
							request.setData(data);
							File cacheFile = request.getSaveFile();
							if (cacheFile != null) {
								IOUtils.mkdirs(cacheFile);
								IOUtils.writeBytesToFile(cacheFile, data);
							}

							con.fireConnectionFinished();
						}
					} else {
						LogUtils.w("can't find related url %s", url);
					}
				} catch (Exception ex) {
					LogUtils.w(ex, "error occurred");
				}
			}
		}
	}
}
