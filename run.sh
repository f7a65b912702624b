#!/usr/bin/env bash
# Starts the Stripe stand-in, then the billing addon in the portal stand-in, with billing pointed at
# the Stripe stand-in (stubs/stand-ins.properties). Further arguments are settings: --name=value.
set -e
cd "$(dirname "$0")"
[ -f billing-webapp/target/billing-webapp-1.0.0-SNAPSHOT-exec.jar ] || mvn -B -q install -DskipTests
java -jar stubs/stripe/target/stripe-stub-1.0.0-SNAPSHOT-exec.jar 12111 &
trap 'kill $!' EXIT
java -jar billing-webapp/target/billing-webapp-1.0.0-SNAPSHOT-exec.jar io.melbetro.billing.BillingApplication \
  --spring.config.additional-location=file:stubs/stand-ins.properties "$@"
