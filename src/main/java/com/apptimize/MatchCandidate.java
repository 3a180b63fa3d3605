/*
 * A marker interface with no members, and NodeState keys its specificity map by this type.
 */
package com.apptimize;

interface MatchCandidate {
}
