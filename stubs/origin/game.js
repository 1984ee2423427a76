// Stand-in for the game's script: shows which route the page was launched for.
document.getElementById('status').textContent = 'Playing at ' + location.pathname;
