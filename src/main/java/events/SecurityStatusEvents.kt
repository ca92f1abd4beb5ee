package events

/** Posted when the vault's accounts changed; the security status recalculates. */
class AccountsUpdatedEvent

/** Asks the security status to drop its caches and calculate again. */
class RestartCalculationEvent

/** Posted when the website breaches data repo has new breaches. */
class WebsiteBreachesChangedEvent
