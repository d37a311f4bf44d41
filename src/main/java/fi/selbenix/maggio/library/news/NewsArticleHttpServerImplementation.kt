/*
 * Binds NanoHTTPD to the localhost host name and hands each non-null session to the response
 * provider. A null session gets an empty 500 response.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD

internal class NewsArticleHttpServerImplementation(
        private val responseProvider: HttpServerResponseProvider,
        port: Int
) : NanoHTTPD("localhost", port) {

    override fun serve(session: IHTTPSession?): Response {
        if (session != null) {
            return responseProvider.handleRequest(session)
        } else {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML, "")
        }
    }

}
