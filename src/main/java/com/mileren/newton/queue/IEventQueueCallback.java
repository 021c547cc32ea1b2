/*
 * Tells the owner each block's outcome and when a token refresh is required.
 */
package com.mileren.newton.queue;

interface IEventQueueCallback {
    void onBlockConsumed(boolean cleanup);
    void onRefreshTokenRequired();
}
