package events

/** Posted when another user account signs in; licences and billing start over. */
class AccountChangedEvent
