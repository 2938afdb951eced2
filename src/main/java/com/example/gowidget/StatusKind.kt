/*
 * The four service states a trip can be in, from on time through delayed and cancelled to unknown.
 */
package com.example.gowidget

enum class StatusKind { ON_TIME, DELAYED, CANCELLED, UNKNOWN }
