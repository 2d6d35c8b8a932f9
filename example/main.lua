-- A short game: it shows an interstitial, then a rewarded ad, driven by the plug-in's events.
local applovin = require "plugin.applovin"

local function adListener(event)
	local fields = {}
	for _, key in ipairs({ "name", "provider", "phase", "type", "isError", "response" }) do
		if event[key] ~= nil then
			fields[#fields + 1] = key .. "=" .. tostring(event[key])
		end
	end
	for key, value in pairs(event.data or {}) do
		fields[#fields + 1] = "data." .. key .. "=" .. tostring(value)
	end
	print("event: " .. table.concat(fields, " "))

	if event.phase == "init" then
		applovin.setUserDetails({ userId = "player-1" })
		applovin.load()
	elseif event.phase == "loaded" then
		local isIncentivized = event.type == "incentivizedInterstitial"
		print("isLoaded(" .. tostring(isIncentivized) .. ") = " .. tostring(applovin.isLoaded(isIncentivized)))
		applovin.show(isIncentivized)
	elseif event.phase == "hidden" and event.type == "interstitial" then
		applovin.load(true)
	end
end

applovin.init(adListener, { sdkKey = "example-sdk-key", verboseLogging = true })
