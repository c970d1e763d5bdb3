/*
 * Declares a message type that currently holds no fields or methods.
 */
package com.selvavex.android.dao.messages;

public class Message {
}
