package app.sync;

/** ConcurrencyHelper의 요청 노드 형식. */
public final class RequestNode {}
