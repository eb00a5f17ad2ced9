package javax.servlet.http;

/**
 * The one member of the servlet request that the request blocker reads.
 */
public interface HttpServletRequest {
  String getRemoteHost();
}
