/*
 * No-op implementations of both over-scroll listener interfaces. As classes nested in an interface
 * they are implicitly public and static, so they can be created directly.
 */
package com.fenvevia.viewsup;

public interface ListenerStubs {
    class OverScrollUpdateListenerStub implements IOverScrollUpdateListener {
        @Override
        public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
            // do nothing
        }
    }

    class OverScrollStateListenerStub implements IOverScrollStateListener {
        @Override
        public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
            // do nothing
        }
    }
}
