package com.velrero.ecardflow.views;

/**
 * Placeholder for the card detail view
 *
 */
public class ICardDetailView {

}
