/*
 * Two empty marker interfaces; a request callback may be passed when a request is built.
 */
package callback

interface RequestCallback

interface Callback
